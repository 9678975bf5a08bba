/*
 * Holds the liveness and facematch flags as an immutable data class compared by value.
 */
package com.velvefen.passbase_sdk.model

data class Features(val liveness: Boolean, val facematch: Boolean)
