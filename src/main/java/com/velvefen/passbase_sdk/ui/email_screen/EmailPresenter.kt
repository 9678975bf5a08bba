/*
 * Feeds the email view from the shared apiData and router objects once its lifecycle reaches
 * ON_CREATE, and later saves the confirmed email and moves the flow on.
 */
package com.velvefen.passbase_sdk.ui.email_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router

class EmailPresenter(private val screenView: EmailView) {
    var lifecycle: Lifecycle? = null

    /**
     * lifecycle must be set before this call, or the safe call skips registration and the view is
     * never filled.
     */
    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setEmail(apiData.userEmail ?: "")
                screenView.setProgressValue(
                    router.getPreviousProgress(),
                    router.getCurrentProgress()
                )
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
    }

    fun goToNextScreen(email: String) {
        apiData.userEmail = email
        router.nextStep()
    }

    fun finish() {
        router.closeConfirmation()
    }
}
