package com.velvefen.passbase_sdk.model

import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate

/**
 * Reports a rising percentage (0..99) on a timer thread, then stops.
 */
class LoadingProgress {
    fun init(onProgress: (Int) -> Unit) {
        var progress = 0
        val timer = Timer(true)
        timer.scheduleAtFixedRate(0L, STEP_MS) {
            onProgress(progress)
            if (++progress > 99) timer.cancel()
        }
    }

    companion object {
        private const val STEP_MS = 100L
    }
}
