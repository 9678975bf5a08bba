/*
 * Presenter for the start screen. setLifecycle must come before init, because init only adds its
 * ON_CREATE observer to a lifecycle already held. On create, that observer fills the view with the
 * shared router's progress, the language list, texts and customization. start moves the router to
 * its next step.
 */
package com.velvefen.passbase_sdk.ui.start_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

class StartPresenter(private val screenView: StartView) {

    private var screenLifecycle: Lifecycle? = null
    private var isRefresh = false

    fun setLifecycle(lifecycle: Lifecycle) {
        screenLifecycle = lifecycle
    }

    fun init() {
        screenLifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                setRefresh(false)
                // Both values come from the global router, so they reflect the step it last moved
                // to, not a value held here.
                screenView.setProgressValue(router.previousProgress, router.currentProgress)
                screenView.setLanguageList(false)
                screenView.initScreen()
                screenView.updateAllText()
                screenView.setCustomization()
            }
        })
    }

    fun start() {
        router.nextStep()
    }

    /**
     * Opens the close confirmation step.
     */
    fun finish() {
        router.closeConfirmation()
    }

    fun setRefresh(isRefresh: Boolean) {
        this.isRefresh = isRefresh
    }
}
