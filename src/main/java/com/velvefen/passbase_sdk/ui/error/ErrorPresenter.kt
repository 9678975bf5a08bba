/*
 * Hooks an ErrorView into its host lifecycle so that on ON_CREATE the screen is built first and
 * then customized; the destroy hook does nothing.
 */
package com.velvefen.passbase_sdk.ui.error

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class ErrorPresenter(
    private val screenView: ErrorView
) {

    /**
     * Must be set before init, or no observer is added.
     */
    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
    }
}
