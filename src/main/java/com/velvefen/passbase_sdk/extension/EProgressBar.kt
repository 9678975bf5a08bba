/*
 * Animates a ProgressBar's progress from a start value to a target, logging a warning and
 * returning without change when the start value is null.
 */
package com.velvefen.passbase_sdk.extension

import android.animation.ObjectAnimator
import android.widget.ProgressBar

import com.velvefen.passbase_sdk.data.APILog

internal fun ProgressBar.setNewProgress(from: Int?, to: Int?, animated: Boolean = true) {
    if (from == null) {
        APILog().sendMessage("ProgressBar.setNewProgress from: $from", APILog.APILogType.WARNING)
        return
    }
    this.progress = from
    // A null target falls back to ten above the start, so from 40 animates to 50.
    val animation = ObjectAnimator.ofInt(this, "progress", to ?: (from + 10))
    animation.duration = if (animated) 600L else 0L
    animation.repeatCount = 0
    animation.startDelay = if (animated) 1000L else 0L
    animation.start()
}
