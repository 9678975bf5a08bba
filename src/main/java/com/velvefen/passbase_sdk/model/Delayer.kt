package com.velvefen.passbase_sdk.model

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs actions on the main thread, no earlier than minDelayMs after this object was created.
 */
class Delayer(private val minDelayMs: Long) {
    private val createdAt = SystemClock.uptimeMillis()

    fun run(action: () -> Unit) {
        val wait = (minDelayMs - (SystemClock.uptimeMillis() - createdAt)).coerceAtLeast(0L)
        Handler(Looper.getMainLooper()).postDelayed({ action() }, wait)
    }
}
