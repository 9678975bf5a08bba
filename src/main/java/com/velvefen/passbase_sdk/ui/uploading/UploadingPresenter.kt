/*
 * Runs the uploading step of the verification flow. When the attached lifecycle reaches ON_CREATE,
 * it sets up the view. uploadData then checks the scanned documents, strips back-side images that
 * aren't needed, gets an identity access key if there is none, submits the documents and routes to
 * the next step or to the error screen. All shared state is read and written through the apiData,
 * router and documents objects.
 */
package com.velvefen.passbase_sdk.ui.uploading

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.isNeedBack
import com.velvefen.passbase_sdk.utils.document_validator.IDocumentValidator
import java.io.File

internal class UploadingPresenter(val screenView: UploadingView, private val documentValidator: IDocumentValidator) {

    /**
     * Must be assigned before init(), because init() adds no observer while this is null.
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

    fun uploadData() {
        val scannedDocsValid = apiData.isScannedDocsValid()
        // Only an explicit true allows skipping, so a null flag counts as false. Invalid documents
        // then go to the error screen instead.
        if (router.canSkipUploadingScreen == true && !scannedDocsValid) {
            goToNextScreen()
            return
        }
        if (!scannedDocsValid) {
            router.error(true)
            return
        }

        screenView.showUploading(true)

        // Drop back-side images for documents that don't need a back side
        apiData.apiDocData.forEach { doc ->
            val isNeedBack = documents.isNeedBack(doc.id)
            // This mutates apiData.apiDocData in place, so the validation and the upload below
            // both see the trimmed image lists.
            if (!isNeedBack) {
                doc.imageData.removeAll { image -> image.isBackSide }
            }
        }

        val isValid = documentValidator.isUploadDocumentsValid(apiData.apiDocData)
        if (isValid) {
            screenView.showUploading(true)
            val requestStartTime = System.currentTimeMillis()
            // The token argument is ignored, because getToken stores the key in
            // apiData.identityAccessKey and completeVerification reads it from there. When there
            // is no key and no email, the listener is not called and the router goes to error
            // instead.
            getToken { _ ->
                API().completeVerification(
                    apiData.userEmail, apiData.identityAccessKey, apiData.country, apiData.apiDocData, API.ResponseLambda { response, isSuccess, code ->
                        apiData.identityAccessKey = Parse.getIdentityAccessKey(response)
                        // The access key was just replaced with the one parsed from this response,
                        // so a response without a key counts as a failure below.
                        val isStatusExist = Parse.isIdentityStatusExist(response)
                        Log.v("uploading", "completeVerification $isStatusExist")
                        logResourcesUploaded(isSuccess, response, requestStartTime)
                        screenView.showUploading(false)
                        // A null status is not treated as a failure; only an explicit false is.
                        if (!isSuccess || apiData.identityAccessKey.isNullOrEmpty() || isStatusExist == false) {
                            val accessKeyIsEmpty = apiData.identityAccessKey == null || apiData.identityAccessKey?.isEmpty() == true
                            APILog().sendMessage("identityAccessKey is empty after post /identities request code: $code, identityAccessKey:$accessKeyIsEmpty, status: $isStatusExist", APILog.APILogType.ERROR)
                            goToError()
                        } else {
                            apiData.identityAccessKey?.let {
                                router.onSubmitted(it)
                            }
                            goToNextScreen()
                        }
                    }
                )

            }

        } else {
            goToError()
        }
    }

    fun logResourcesUploaded(isSuccess: Boolean, response: String?, requestStartTime: Long) {
        val totalDuration = System.currentTimeMillis() - requestStartTime
        var resourceVolumeKb = 0

        // The fold adds one per document, not per image, while the size adds up over every image.
        // Each file's size is divided by 1024 with the remainder dropped, so a 1500-byte file adds
        // 1 KB and a 900-byte file adds 0.
        val resourcesCount = apiData.apiDocData.fold(0) { total, next ->
            next.imageData.forEach { data ->
                resourceVolumeKb += (File(data.path).length() / 1024).toInt()
            }
            total + 1
        }
        APILog().logFinalResourceUploading(
            isSuccess, response
                ?: "", 0, totalDuration, resourceVolumeKb, resourcesCount
        )
    }

    /**
     * When a key already exists, the listener runs at once on the calling thread.
     */
    private fun getToken(listener: (token: String?) -> Unit) {
        if (apiData.identityAccessKey.isNullOrEmpty()) {
            apiData.userEmail?.let { userEmail ->
                API().postUser(
                    userEmail, apiData.consentTimestamp,
                    API.ResponseLambda { response, _, _ ->
                        apiData.identityAccessKey = Parse.getIdentityAccessKey(response)
                        // The parsed key is passed on even if it is null and the request failed;
                        // uploadData's checks decide the outcome.
                        listener(apiData.identityAccessKey)
                    }
                )
            } ?: router.error(true)
        } else {
            listener(apiData.identityAccessKey)
        }
    }

    /**
     * Asks the router for a close confirmation rather than leaving the flow directly.
     */
    fun finish() {
        router.closeConfirmation()
    }

    fun goToNextScreen() {
        router.nextStep()
    }

    fun goToError() {
        router.error(true)
    }

}
