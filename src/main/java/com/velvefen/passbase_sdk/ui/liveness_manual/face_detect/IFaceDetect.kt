/*
 * Declares two contracts for manual liveness face detection, grouped in a holder object. One
 * contract takes ML Kit faces, challenge and selfie settings, preview and surface sizes, and
 * no-argument callbacks. The other draws circles, holes, targets, progress, hints and completion
 * states from `FVData` values, and starts or stops recording.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.SelfieSettings

object IFaceDetect {
    /**
     * Drawing and recording side; each method takes `FVData` values or a duration and returns
     * nothing.
     */
    interface FaceDetectViewManager {
        fun drawFace(mCircle: FVData.MCircle?)
        fun drawBackgroundWithHole(fvDistance: FVData.FVDistance)
        fun clearTimeoutProgress()
        fun drawTimeoutProgress(fvDistance: FVData.FVDistance, timeoutDuration: Long)
        fun drawTargetProgress(fvDistance: FVData.FVDistance, targetDuration: Long)
        fun drawTarget(
            fvDistance: FVData.FVDistance,
            challengeState: FVData.FVChallengeState
        )
        fun clearTargetProgress(fvDistance: FVData.FVDistance)
        fun showHint(messageTag: FVData.MessageTag)
        fun complete()
        fun timeout()
        fun totalTimeout()
        fun stopRecord()
        fun startRecord()
    }

    interface IFaceDetectView {
        fun setNewChallenge(challengeParameters: ChallengeParameters?, challengeId: String?)
        fun destroyData()
        fun initPreview(previewWidth: Int, previewHeight: Int)
        fun release()
        fun setSelfieSettings(selfieSettings: SelfieSettings)
        fun setSurfaceMeasure(width: Int, height: Int)
        /**
         * Takes the ML Kit `Face` list for a frame; the list may be empty.
         */
        fun setRuntimeData(faces: List<Face>)
        /**
         * These setters take no-argument lambdas for verify, record and timeout events.
         */
        fun setOnFaceVerify(function: () -> Unit)
        fun setStopRecordCallback(function: () -> Unit)
        fun setStartRecordCallback(function: () -> Unit)
        fun setOnTotalTimeout(function: () -> Unit)
        fun setOnTimeout(function: () -> Unit)
    }
}
