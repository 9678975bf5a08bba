package com.velvefen.passbase_sdk

/**
 * Host callbacks for a verification flow.
 */
interface PassbaseSDKListener {
    fun onStart()
    fun onSubmitted(identityAccessKey: String)
    fun onError(errorCode: String)
    fun onFinish(identityAccessKey: String)
}
