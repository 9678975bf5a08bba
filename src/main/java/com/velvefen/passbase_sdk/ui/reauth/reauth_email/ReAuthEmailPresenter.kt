/*
 * Drives a screen view from its lifecycle: after init() registers an observer, the ON_CREATE event
 * makes the view build its widgets and then apply customization.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

class ReAuthEmailPresenter(private val screenView: ReAuthEmailView) {
    /**
     * Must be set before init(); while it is null, init() registers nothing and the view is never
     * set up.
     */
    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.initScreen()
                screenView.setCustomization()
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
    }

    fun finish() {
        router.closeConfirmation()
    }

}
