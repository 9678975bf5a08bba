package com.velvefen.passbase_sdk.extension

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Runs action on the main thread after delayMs milliseconds. Exceptions from action are caught and
 * logged so they don't propagate out of the main looper.
 */
fun delay(delayMs: Long = 1000L, action: ()->Unit) {
    Handler(Looper.getMainLooper()).postDelayed(Runnable {
        try {
            action()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("EDelay", "delay $Unit")
        }

    }, delayMs)
}
