/*
 * Drives the close-confirmation screen: once lifecycle is set, init adds an observer whose
 * ON_CREATE callback builds and customizes the view, and both finish calls just forward to the
 * view.
 */
package com.velvefen.passbase_sdk.ui.close_confirmation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class CloseConfirmationPresenter(private val screenView: CloseConfirmationView) {

    var lifecycle: Lifecycle? = null

    /**
     * Does nothing while lifecycle is still null, so lifecycle must be assigned first.
     */
    fun init(){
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

    fun finishFlow(){
        screenView.finishFlow()
    }

    fun finishScreen(){
        screenView.finishScreen()
    }

}
