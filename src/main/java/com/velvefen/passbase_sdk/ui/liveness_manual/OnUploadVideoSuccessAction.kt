/*
 * Runs once a liveness video upload succeeds. It releases the presenter, stores the identity
 * access key parsed from the response JSON, and marks liveness success in the router. It then
 * schedules a follow-up action with delay 2000 and updates the router's steps.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.util.Log

import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.router.MappedSteps

internal class OnUploadVideoSuccessAction(
    val commander: LivenessManualUICommander,
    private val json: String
) : () -> Unit {

    override fun invoke() {
        commander.livenessManualPresenter.release()
        Log.d("LivenessUICommander", "onUploadVideoSuccess()")
        apiData.identityAccessKey = Parse.getIdentityAccessKey(json)
        val steps = Parse.getSteps(json)
        router.setLivenessStatusSuccess()
        delay(2000, OnUploadVideoSuccessDelay(this))
        val canBeAuthenticated = Parse.canBeAuthenticated(json)
        // Missing steps become an empty MappedSteps, and the update is tagged with the
        // liveness_check step name.
        router.updateSteps(
            steps ?: MappedSteps(),
            canBeAuthenticated,
            "liveness_check"
        )
    }
}
