/*
 * Drives the additional-document screen. Once init registers its observer, ON_CREATE pushes the
 * router's progress into the view, then builds and styles the screen, in that order. The other two
 * methods pass user actions on to apiData and the router.
 */
package com.velvefen.passbase_sdk.ui.additional_document_verification

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router

internal class AdditionalDocumentVerificationPresenter(
    private val screenView: AdditionalDocumentVerificationView
) {

    /**
     * Must be set before init is called; if it is still null, nothing is registered and the view
     * is never set up.
     */
    var lifecycle: Lifecycle? = null
    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.previousProgress, router.currentProgress)
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
    }

    fun removeDocumentResource(docId: String) {
        apiData.removeDocumentResourceByID(docId)
    }

    fun finish() {
        router.closeConfirmation()
    }
}
