/*
 * Carries a challenge's id, type and parameters, each nullable; APILog reads all three when
 * logging.
 */
package com.velvefen.passbase_sdk.model

class GetChallengeResponse(val id: String?, val type: String?, val parameters: ChallengeParameters?)
