package com.velvefen.passbase_sdk.model

import android.os.SystemClock
import com.velvefen.passbase_sdk.extension.delay

/**
 * Runs actions on the main thread, no earlier than minDelayMs after this object was created.
 */
class Delayer(private val minDelayMs: Long) {
    private val createdAt = SystemClock.uptimeMillis()

    fun run(action: () -> Unit) {
        delay((minDelayMs - (SystemClock.uptimeMillis() - createdAt)).coerceAtLeast(0L), action)
    }
}
