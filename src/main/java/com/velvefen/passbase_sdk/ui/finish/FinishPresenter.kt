/*
 * Drives the finish screen from its ON_CREATE event, in a fixed order. First the progress animates
 * from the router's previous value to 100, then the screen is built and customized. The
 * extra-finish path then schedules an automatic exit and swaps views, and the common entry
 * animation always runs last.
 */
package com.velvefen.passbase_sdk.ui.finish

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.velvefen.passbase_sdk.data.router

internal class FinishPresenter(
    private val screenView: FinishView
) {

    var lifecycle: Lifecycle? = null

    fun init(isExtraFinish: Boolean) {
        lifecycle?.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), 100)
                screenView.initScreen()
                screenView.setCustomization()
                if (isExtraFinish) {
                    screenView.successFinish()
                    screenView.showExtraFinishView()
                }
                screenView.showCommonView()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
    }

    /**
     * Ends the flow through the router.
     */
    fun goToNextScreen() {
        router.finish(null)
    }
}
