package com.velvefen.passbase_sdk.ui.liveness_manual

import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualView
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

/**
 * Runs the presenter's UI commands while the screen is started; commands that arrive while it is
 * stopped are queued and run on the next activate(). A graph singleton, so reset() drops commands
 * left over from an earlier screen.
 */
internal class LivenessManualUICommander private constructor() : ILivenessManualUICommander {

    companion object {

        fun create(): LivenessManualUICommander = LivenessManualUICommander()
    }

    lateinit var livenessManualView: ILivenessManualView
    lateinit var livenessManualPresenter: ILivenessManualPresenter
    lateinit var livenessManualNavigator: ILivenessManualNavigator
    lateinit var resourceManager: IResourceManager

    private var isActive = false
    private val pendingCommands = mutableListOf<() -> Unit>()

    override fun activate() {
        isActive = true
        while (isActive && pendingCommands.isNotEmpty()) {
            pendingCommands.removeAt(0).invoke()
        }
    }

    override fun deactivate() {
        isActive = false
    }

    override fun reset() {
        pendingCommands.clear()
    }

    private fun runCommand(command: () -> Unit) {
        if (isActive) command() else pendingCommands.add(command)
    }

    /**
     * Default error screen; its button ends the flow.
     */
    override fun finishFlow() = runCommand {
        livenessManualNavigator.showFullscreenProgress(false)
        router.error(true, null)
    }

    /**
     * Default error screen; on return onStart requests the challenges again.
     */
    override fun onStartChallengeError(code: Int?) = runCommand {
        livenessManualNavigator.showLivenessErrorScreen(null)
    }

    override fun onUploadVideoFailed() = runCommand {
        livenessManualNavigator.showFullscreenProgress(false)
        livenessManualNavigator.showLivenessErrorScreen(false)
    }

    override fun onUploadVideoTryAgain() = runCommand {
        livenessManualNavigator.showFullscreenProgress(false)
        livenessManualNavigator.showLivenessErrorScreen(true)
    }

    override fun onUploadVideoSuccess(json: String?) =
        runCommand(OnUploadVideoSuccessAction(this, json.orEmpty()))
}
