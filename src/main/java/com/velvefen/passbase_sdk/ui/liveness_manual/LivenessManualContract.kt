/*
 * Declares the four collaborating roles of the manual liveness screen. The view starts the camera
 * preview and draws ML Kit faces, the presenter takes lifecycle calls and a face-detect view, the
 * UI commander reports challenge and video upload outcomes, and the navigator shows dialogs,
 * progress and error screens.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import androidx.appcompat.app.AppCompatActivity

import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.ui.base.presenter.IBasePresenter
import com.velvefen.passbase_sdk.ui.base.ui_commander.IBaseUICommander
import com.velvefen.passbase_sdk.ui.base.view.IBaseView
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect

object LivenessManualContract {

    interface ILivenessManualView : IBaseView {

        fun startCameraPreview()
        fun drawDetectedFace(faces: List<Face>)
    }

    interface ILivenessManualPresenter : IBasePresenter {

        fun delegateFaceDetectView(faceDetectView: IFaceDetect.IFaceDetectView)

        fun back()

        fun onStart()

        fun onStop()
    }

    interface ILivenessManualUICommander : IBaseUICommander {

        fun finishFlow()

        /**
         * The code is nullable, so handlers must cope with an error that has no code.
         */
        fun onStartChallengeError(code: Int?)

        fun onUploadVideoFailed()

        fun onUploadVideoTryAgain()

        fun onUploadVideoSuccess(json: String?)
    }

    interface ILivenessManualNavigator {

        var activity: AppCompatActivity

        fun showPermissionRationaleMessage(onConfirm: () -> Unit, onCancel: () -> Unit)

        fun showPermissionDeniedMessage(onDismiss: () -> Unit)

        fun showFullscreenProgress(show: Boolean)

        /**
         * This is a three-way flag defaulting to false: in LivenessManualNavigator, true shows the
         * re-auth error, false shows the liveness error and null shows the generic router error.
         */
        fun showLivenessErrorScreen(canRetryLiveness: Boolean? = false)

        fun close()

        /**
         * The action is stored and later called with whether back presses are allowed.
         */
        fun onEnableBackPress(action: (Boolean) -> Unit)
    }
}
