package com.velvefen.passbase_sdk.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Runs API calls synchronously; callers are already off the main thread.
 */
class APIRequest {

    companion object {
        // Swappable, e.g. for a client that redirects every call to a local server.
        var client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        fun isHttpCodeOk(code: Int?): Boolean = code in 200..299
    }

    /**
     * Returns null when the call fails, so no exception reaches the caller's coroutine.
     */
    fun newCall(request: Request): Response? {
        return try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            APILog().sendMessage("APIRequest ${request.url()} failed ${e.message}", APILog.APILogType.ERROR)
            null
        }
    }
}
