/*
 * Runs the re-auth error screen setup: once init() registers on the assigned lifecycle, ON_CREATE
 * triggers the view's initScreen and then setCustomization.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_error

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ReAuthErrorPresenter(private val screenView: ReAuthErrorView) {
    var lifecycle: Lifecycle? = null

    fun init() {

        // If lifecycle is still null here, nothing is registered and the view is never set up.
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() { //nothing to do
            }
        })
    }
}
