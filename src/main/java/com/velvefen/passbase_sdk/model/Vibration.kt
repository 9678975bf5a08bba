/*
 * Plays short vibration patterns, choosing the platform API by Android version. It does nothing
 * when the device has no vibrator service or the app lacks the VIBRATE permission.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class Vibration(context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    fun vibrate() {
        play(longArrayOf(0, PULSE_MS))
    }

    fun doubleVibrate() {
        // The pattern alternates off and on: no wait, a 60 ms pulse, a 100 ms pause, then another
        // 60 ms pulse, 220 ms in all.
        play(longArrayOf(0, PULSE_MS, PAUSE_MS, PULSE_MS))
    }

    @Suppress("DEPRECATION")
    private fun play(pattern: LongArray) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once without repeating.
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                vibrator?.vibrate(pattern, -1)
            }
        } catch (e: SecurityException) {
            // No VIBRATE permission: skip.
        }
    }

    companion object {
        private const val PULSE_MS = 60L
        private const val PAUSE_MS = 100L
    }
}
