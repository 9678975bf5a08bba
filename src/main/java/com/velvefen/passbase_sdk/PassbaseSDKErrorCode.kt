package com.velvefen.passbase_sdk

/**
 * Error codes passed to [PassbaseSDKListener.onError].
 */
class PassbaseSDKErrorCode {
    val CANCELLED_BY_USER = "CANCELLED_BY_USER"
    val BIOMETRIC_AUTHENTICATION_FAILED = "BIOMETRIC_AUTHENTICATION_FAILED"
}
