package com.velvefen.passbase_sdk.ui

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet

import com.velvefen.passbase_sdk.ui.custom_view.navigation.CustomizableButton

/**
 * Main action button of a screen: dimmed while disabled or loading; clicks are ignored while
 * loading and for 1000 ms after the previous one.
 */
class ActionButton(context: Context, attributes: AttributeSet) : CustomizableButton(context, attributes) {

    private var blockedUntil = 0L
    private var loading = false

    fun setEnable(enable: Boolean) {
        isEnabled = enable
        updateAlpha()
    }

    fun setOnClick(action: () -> Unit) {
        setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (!loading && now >= blockedUntil) {
                blockedUntil = now + 1000
                action()
            }
        }
    }

    fun startLoading(show: Boolean) {
        loading = true
        updateAlpha()
    }

    fun stopLoading(show: Boolean) {
        loading = false
        updateAlpha()
    }

    private fun updateAlpha() {
        alpha = if (isEnabled && !loading) 1f else 0.5f
    }
}
