package com.velvefen.passbase_sdk.ui.liveness_manual

/**
 * Hides the upload overlay and closes the camera screen; the router's step update only closes
 * the liveness intro screen.
 */
internal class OnUploadVideoSuccessDelay(private val owner: OnUploadVideoSuccessAction) : () -> Unit {

    override fun invoke() {
        owner.commander.livenessManualNavigator.showFullscreenProgress(false)
        owner.commander.livenessManualNavigator.activity.finish()
    }
}
