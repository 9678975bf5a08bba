/*
 * Presents a list of selectable IdentityDocumentCheck entries and turns the selection into a
 * router step change. init() stores the activity and list. On ON_CREATE it pushes progress, screen
 * setup, customization and then the list to the view, in that order. Selection changes set flags
 * on the stored objects in place. continueAction then either advances the router when nothing is
 * selected or sends the selected ids to the API and updates the router's steps from the response.
 */
package com.velvefen.passbase_sdk.ui.reusable_resource

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.getObjectById
import com.velvefen.passbase_sdk.model.IdentityDocumentCheck
import com.velvefen.passbase_sdk.router.MappedSteps

class IdentityDocumentCheckPresenter(private val screenView: IdentityDocumentCheckView) {
    var reusableList: List<IdentityDocumentCheck> = mutableListOf()
    private var context: AppCompatActivity? = null

    fun init(context: AppCompatActivity, reusableList: List<IdentityDocumentCheck>) {
        this.context = context
        this.reusableList = reusableList

        context.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(
                    router.previousProgress,
                    router.currentProgress
                )
                screenView.initScreen()
                screenView.setCustomization()
                initReusableList()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() { //nothing to do
            }
        })
    }

    fun initReusableList() {
        screenView.showReusableList(reusableList)
    }

    fun setSelectResource(id: String, isSelect: Boolean){
        // An unknown id is ignored. The flag is set on the list's own object, so continueAction
        // sees it.
        reusableList.getObjectById(id)?.isSelect = isSelect
    }

    fun continueAction() {
        // For entries a (selected), b and c (selected), this gives [a, c]. An empty result skips
        // the network call.
        val listOfId = reusableList.filter { it.isSelect }.map { it.id }.toList()
        if (listOfId.isEmpty()) {
            goToNextScreen()
        } else {
            sendRequest(listOfId)
        }
    }

    private fun sendRequest(listOfId: List<String>) {
        screenView.showUpload()
        API().sendReusableResource(apiData.identityAccessKey, listOfId, API.ResponseLambda { sessionData, isSuccessful, error ->
            if (isSuccessful) {
                val receivedSteps = Parse.getSteps(sessionData)
                // A null parse result shows the error screen and returns early, so the router
                // steps are left unchanged.
                val steps = if (receivedSteps == null) {
                    screenView.showErrorScreen()
                    return@ResponseLambda
                } else if (receivedSteps.apiStep.isEmpty()) {
                    // An empty apiStep map is replaced with a single "uploading" step that has no
                    // entries.
                    MappedSteps().apply {
                        apiStep = mutableMapOf("uploading" to mutableListOf())
                    }
                } else receivedSteps

                router.updateSteps(steps, false, "reusable_resources")
                // The upload indicator is hidden only after the steps are updated, through the
                // delay extension.
                delay {
                    screenView.hideUpload()
                }
            } else {
                // An unsuccessful response goes to the router's error handling rather than the
                // screen's error view.
                router.error(true, null)
            }
        })
    }

    private fun goToNextScreen() {
        router.nextStep()
    }

    fun finish() {
        router.closeConfirmation()
    }

}
