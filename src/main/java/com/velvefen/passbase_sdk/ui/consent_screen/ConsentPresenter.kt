/*
 * Presents the consent screen. init adds an observer that, on ON_CREATE, resets the refresh flag
 * and passes the router's previous and current progress to the view. It then builds the language
 * list without closing its dialog, and initializes and customizes the screen. Going forward goes
 * through the router only when the consent check is true, while closing asks the router for the
 * close confirmation. saveAcceptTime writes the current time to apiData as an ISO 8601 string.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.toStringInISO8601
import java.util.Date

class ConsentPresenter(private val screenView: ConsentView) {

    var lifecycle: Lifecycle? = null
    private var isRefresh = false

    fun init(){
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                setRefresh(false)
                screenView.setProgressValue(router.previousProgress, router.currentProgress)
                screenView.setLanguageList(false)
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
    }

    fun goToNextScreen(check: Boolean){
        // A false check does nothing, leaving the user on this screen.
        if (check){
            router.nextStep()
        }
    }

    fun finish(){
        router.closeConfirmation()
    }

    fun setRefresh(isRefresh: Boolean){
        this.isRefresh = isRefresh
    }

    fun setActionBtnEnable(enable: Boolean) = screenView.setActionBtnEnable(enable)

    fun saveAcceptTime(){
        apiData.consentTimestamp = Date(System.currentTimeMillis()).toStringInISO8601()
    }

}
