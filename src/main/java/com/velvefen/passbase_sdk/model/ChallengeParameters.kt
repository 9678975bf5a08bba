package com.velvefen.passbase_sdk.model

/**
 * timeout and validationDuration are in seconds.
 */
class ChallengeParameters(val distance: String?, val timeout: Int?, val validationDuration: Double?) {
    fun isValid(): Boolean {
        return !CheckNull(distance, timeout, validationDuration).isNullExists()
    }
}
