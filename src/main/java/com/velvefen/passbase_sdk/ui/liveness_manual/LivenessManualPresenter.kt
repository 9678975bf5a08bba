/*
 * Runs a manual liveness check. It fetches challenges from the API one at a time and hands each to
 * the face-detect view. It records selfie video while that view asks for it, and uploads the
 * recording once the server answers 204, meaning no challenges are left. The path is:
 * initialization wires camera and view callbacks, onStart fetches the first challenge, each face
 * verification fetches the next, and the final 204 leads to challengesCompleted and then
 * uploadLivenessVideo. The methods share activeChallenge, selfieRecording, recordedSelfie,
 * retrySelfieCount and the challenge start time. Every lateinit property, selfieSettings and the
 * delegated face-detect view must be set before initialization.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.API.ResponseLambda
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.APILog.APILogType.DEBUG
import com.velvefen.passbase_sdk.data.APILog.APILogType.WARNING
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.sizeInMb
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import com.velvefen.passbase_sdk.model.SelfieSettings
import com.velvefen.passbase_sdk.ui.base.presenter.BasePresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect.IFaceDetectView
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

import java.io.File

import org.json.JSONArray

/**
 * The constructor is private, so instances come only from create(), and dependencies are then
 * assigned to the public lateinit properties.
 */
class LivenessManualPresenter private constructor() : BasePresenter(),
    ILivenessManualPresenter {

    companion object {

        fun create() = LivenessManualPresenter()
    }

    private var faceDetectView: IFaceDetectView? = null
    var selfieSettings: SelfieSettings? = null
    private var activeChallenge: GetChallengeResponse? = null
    /**
     * Keeps repeated start callbacks from starting a second recording, and keeps stopRecord from
     * stopping twice.
     */
    private var selfieRecording: Boolean = false
    /**
     * Holds the start time of the current challenge, so startNextChallenge can log how long the
     * finished one took.
     */
    private var currentChallengeStartTime: Long = 0L
    lateinit var cameraService: ICameraService
    lateinit var resourceManager: IResourceManager
    lateinit var api: API
    lateinit var apiLog: APILog
    lateinit var livenessManualNavigator: ILivenessManualNavigator
    lateinit var livenessManualView: ILivenessManualView
    lateinit var livenessManualUICommander: ILivenessManualUICommander

    /**
     * Starts at -1 so that the first logStartSelfie raises it to 0.
     */
    private var retrySelfieCount: Int = -1

    override fun delegateFaceDetectView(faceDetectView: IFaceDetectView) {
        this.faceDetectView = faceDetectView
    }

    override fun initialization() {
        livenessManualView.startCameraPreview()
        retrySelfieCount = -1
        cameraService.apply {
            setFaceDetectionListener { livenessManualView.drawDetectedFace(it) }
            setOnMeasureCallback { width, height -> faceDetectView?.setSurfaceMeasure(width, height) }
        }

        // Without settings the view cannot be configured, so the error is routed and the camera
        // released.
        if (selfieSettings == null) {
            router.error(true, null)
            release()
            return
        }

        // apply returns its non-null receiver, so the run branch executes only when no face-detect
        // view was delegated.
        faceDetectView?.apply {
            setSelfieSettings(selfieSettings!!)
            setStartRecordCallback { startRecord() }
            setStopRecordCallback { stopRecord() }
            // A timeout stops the recording and restarts the sequence from the first challenge.
            setOnTimeout {
                APILog().logChallengeTimeout(activeChallenge!!)
                stopRecord()
                activeChallenge = null
                getFirstChallenge()
            }
            setOnTotalTimeout {
                activeChallenge?.let { APILog().logTotalChallengeTimeout(it) }
            }
            // Each verified face moves the flow on to the next challenge.
            setOnFaceVerify { getNextChallenge() }
        } ?: run {
            router.error(true, null)
            release()
        }
    }

    override fun onStart() {
        getFirstChallenge()
    }

    /**
     * Only resets the flag here; cameraService.stopRecord is not called, and recordedSelfie keeps
     * its last file.
     */
    override fun onStop() {
        selfieRecording = false
        activeChallenge = null
        faceDetectView?.destroyData()
    }

    private fun getFirstChallenge() {
        // A fresh array means timestamps from an abandoned attempt do not carry over into the
        // restarted sequence.
        APILog.videoTimestampJson = JSONArray()
        // The 204 branch comes before the 2xx range because when takes the first match. So 204
        // finishes the flow, 200 parses a challenge, and 500 goes to onStartChallengeError(500).
        api.startChallenge(apiData.sessionId, ResponseLambda { responseString, _, code ->
            when (code) {
                // 204: no challenges left
                204 -> challengesCompleted()
                in 200..299 -> {
                    activeChallenge = Parse.parseChallengeResponse(responseString)
                    currentChallengeStartTime = System.currentTimeMillis()
                    startFirstChallenge()
                }
                else -> livenessManualUICommander.onStartChallengeError(code)
            }
        })
    }

    private fun startFirstChallenge() {
        // Missing or invalid parameters report a start error with a null code, setting it apart
        // from HTTP failures, which pass their status.
        if (activeChallenge?.parameters == null || activeChallenge?.parameters?.isValid() == false) {
            livenessManualUICommander.onStartChallengeError(null)
        } else {
            faceDetectView?.setNewChallenge(activeChallenge?.parameters, activeChallenge?.id)
        }
    }

    private fun getNextChallenge() {
        // Requires an active challenge id, which the API call below uses to ask for the following
        // challenge.
        if (activeChallenge?.id == null) {
            throw RuntimeException("LivenessManualPresenter :: getNextChallenge() -> challengeId is NULL")
        }

        api.nextChallenge(activeChallenge!!.id!!, ResponseLambda { responseString, _, code ->
            when (code) {
                204 -> challengesCompleted()
                in 200..299 -> {
                    activeChallenge = Parse.parseChallengeResponse(responseString)
                    startNextChallenge()
                }
                else -> {
                    stopRecord()
                    livenessManualUICommander.onUploadVideoFailed()
                }
            }
        })
    }

    private fun startNextChallenge() {
        if (activeChallenge?.parameters == null || activeChallenge?.parameters?.isValid() == false) {
            livenessManualUICommander.onStartChallengeError(null)
        } else {
            // Duration is logged only between challenges, never for the first one. The clock then
            // restarts for the new challenge.
            APILog().logChallengeDuration(currentChallengeStartTime, activeChallenge!!)
            currentChallengeStartTime = System.currentTimeMillis()
            faceDetectView?.setNewChallenge(activeChallenge?.parameters, activeChallenge?.id)
        }
    }

    private fun startRecord() {
        if (selfieRecording) {
            return
        }
        // The counter is raised and logged before the camera starts, so every attempt is counted
        // once.
        logStartSelfie()

        selfieRecording = true
        cameraService.startRecord()
    }

    private fun stopRecord() {
        if (selfieRecording) {
            selfieRecording = false
            // The new file replaces any earlier recording, and logEndSelfie reads its duration, so
            // that call must come after this one.
            recordedSelfie = cameraService.stopRecord()
            logEndSelfie()
        }
    }

    private fun challengesCompleted() {
        stopRecord()
        faceDetectView?.destroyData()
        // After 500 ms the flow uploads, or asks the user to try again if no recording was ever
        // stopped.
        delay(500L) {
            if (recordedSelfie != null) {
                uploadLivenessVideo()
            } else {
                APILog().sendMessage(
                    "LivenessManualPresenter: challengesCompleted recordedSelfie is null (empty)",
                    WARNING
                )
                livenessManualUICommander.onUploadVideoTryAgain()
            }
        }
    }

    /**
     * Set only by stopRecord and cleared by release.
     */
    private var recordedSelfie: File? = null

    private fun uploadLivenessVideo() {
        livenessManualNavigator.showFullscreenProgress(true)
        val fileSize = recordedSelfie?.sizeInMb
        // Duration is in milliseconds and 0 when there is no file. For example, 65250 ms is logged
        // as "65 sec 250 ms".
        val videoDuration = recordedSelfie?.let { resourceManager.getVideoFileDuration(it) } ?: 0L

        APILog().sendMessage(
            "LivenessManualPresenter: uploadLivenessVideo() -> uploaded file info :: size = $fileSize Mb && duration = ${videoDuration / 1000} sec ${videoDuration % 1000} ms",
            DEBUG
        )

        faceDetectView?.release()
        // The upload needs the user email; without it the error goes through the router and
        // nothing is sent.
        apiData.userEmail?.let {
            api.saveVideo(
                it,
                apiData.sessionId,
                recordedSelfie,
                apiData.metadata,
                ResponseLambda { responseString, success, code ->
                    logLivenessVideoUploaded(
                        success,
                        responseString
                    )
                    // 422 means the upload failed, 401 means try again, any 2xx passes the
                    // response body on as success, and every other code ends the flow.
                    when (code) {
                        422 -> livenessManualUICommander.onUploadVideoFailed()
                        401 -> livenessManualUICommander.onUploadVideoTryAgain()
                        in 200..299 -> livenessManualUICommander.onUploadVideoSuccess(
                            responseString
                        )
                        else -> livenessManualUICommander.finishFlow()
                    }
                })
        } ?: run {
            router.error(true, null)
        }
    }

    /**
     * Size is reported in kilobytes by integer division; for example, 2,500,000 bytes gives 2441.
     * Nothing is logged when no file exists.
     */
    private fun logLivenessVideoUploaded(success: Boolean, jsonMessage: String?) {
        recordedSelfie?.apply {
            apiLog.logManualSelfieUploaded(
                success,
                jsonMessage ?: "",
                retrySelfieCount,
                resourceManager.getVideoFileDuration(this),
                (length() / 1024).toInt()
            )
        }
    }

    override fun back() {
        livenessManualNavigator.close()
    }

    private fun logStartSelfie() {
        // The pre-increment means the logged value is the number of this attempt.
        ++retrySelfieCount
        apiLog.logStartManualSelfieRecord(retrySelfieCount)
    }

    private fun logEndSelfie() {
        apiLog.logStopManualSelfieRecord(
            retrySelfieCount,
            recordedSelfie?.let { resourceManager.getVideoFileDuration(it) } ?: 0L)
    }

    /**
     * After the base release and the camera release, clearing the file and challenge leaves
     * nothing for a later upload or challenge step to reuse.
     */
    override fun release() {
        super.release()
        cameraService.release()
        recordedSelfie = null
        activeChallenge = null
    }
}
