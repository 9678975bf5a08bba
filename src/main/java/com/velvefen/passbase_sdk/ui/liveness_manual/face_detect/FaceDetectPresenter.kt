/*
 * Runs a face-positioning check: a 100 ms ticker compares the latest detected face circle with a
 * target circle and moves the current challenge through PENDING, VERIFY, COMPLETE or ERROR,
 * redrawing the view on each tick. setSelfieSettings must be called before init or setChallenge,
 * because the thresholds, positions and delays all read the lateinit settings. setFaceCircle feeds
 * in detections, and setChallenge swaps in a new target after a message delay. Handler timers for
 * validation, per-challenge timeout and total timeout change the state and report through the
 * view, while completed challenges append time offsets to APILog.videoTimestampJson.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.model.SelfieSettings
import java.util.Timer
import kotlin.concurrent.schedule
import org.json.JSONArray
import org.json.JSONObject

class FaceDetectPresenter(private val view: IFaceDetect.FaceDetectViewManager) {
    /**
     * Set when a challenge completes or times out; 0 means neither has happened yet, so the next
     * challenge starts without waiting.
     */
    private var lastCompleteChallengeTime = 0L
    /**
     * Incremented by each setChallenge and reset to 0 by destroyChallengeData. A value of 1 marks
     * the first challenge, which starts recording and the total timeout and gets no per-challenge
     * timeout.
     */
    private var challengeCount = 0
    private lateinit var selfieSettings: SelfieSettings

    /**
     * Fraction of the target radius a face radius may differ by, picked by the current challenge's
     * distance.
     */
    private val thresholdRadius: Float
        get() = when (currentChallenge.distance) {
            FVData.FVDistance.INITIAL -> selfieSettings.init.thresholdRadius.toFloat()
            FVData.FVDistance.FAR -> selfieSettings.far.thresholdRadius.toFloat()
            FVData.FVDistance.CLOSE -> selfieSettings.close.thresholdRadius.toFloat()
        }

    private val thresholdXY: Float
        get() = when (currentChallenge.distance) {
            FVData.FVDistance.INITIAL -> selfieSettings.init.thresholdCenter.toFloat()
            FVData.FVDistance.FAR -> selfieSettings.far.thresholdCenter.toFloat()
            FVData.FVDistance.CLOSE -> selfieSettings.close.thresholdCenter.toFloat()
        }

    /**
     * Returns the configured target position for the challenge's distance; nothing in this class
     * calls it.
     */
    fun getTargetBiasByChallenge(c: FVData.FVChallenge): PointF = when (c.distance) {
        FVData.FVDistance.INITIAL -> PointF(
            selfieSettings.init.positionX.toFloat(),
            selfieSettings.init.positionY.toFloat()
        )
        FVData.FVDistance.FAR -> PointF(
            selfieSettings.far.positionX.toFloat(),
            selfieSettings.far.positionY.toFloat()
        )
        FVData.FVDistance.CLOSE -> PointF(
            selfieSettings.close.positionX.toFloat(),
            selfieSettings.close.positionY.toFloat()
        )
    }

    fun getBiasByDistance(d: FVData.FVDistance): Float = when (d) {
        FVData.FVDistance.INITIAL -> selfieSettings.init.sizePortrait.toFloat()
        FVData.FVDistance.FAR -> selfieSettings.far.sizePortrait.toFloat()
        FVData.FVDistance.CLOSE -> selfieSettings.close.sizePortrait.toFloat()
    }

    private var currentRuntimeFace: FVData.MCircle = FVData.MCircle(0f, 0f, 0f)
    /**
     * Until setChallenge supplies a real target, no face can match while thresholds stay below 1.
     * For example, 0.1 puts the lower bound at 0.9 × Float.MAX_VALUE.
     */
    private var targetFaceCircle: FVData.MCircle =
        FVData.MCircle(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
    private var currentChallenge =
        FVData.FVChallenge(FVData.FVDistance.INITIAL, 5_000L, 1_000L)
    private var currentState = FVData.FVChallengeState.PENDING
    /**
     * Each timer Handler is null when idle, and its start method only posts when it is null, so
     * repeated ticks do not stack callbacks.
     */
    private var validateTimer: Handler? = null
    private var timeoutTimer: Handler? = null
    private var timeoutMaxTimer: Handler? = null
    private var startFirstChallengeTime = 0L
    private var startCurrentChallengeTime = 0L
    private var runtimeProcess: Timer? = null
    /**
     * Bound to the main looper and holds the delayed start of the next challenge; release clears
     * it.
     */
    private val newChallengeTimer = Handler(Looper.getMainLooper())

    fun init() {
        delay {
            view.drawBackgroundWithHole(currentChallenge.distance)
            view.drawTarget(currentChallenge.distance, currentState)
        }
        initRuntimeProcessTimer()
    }

    /**
     * Handler(Callback) binds to the calling thread's looper. The Timer thread only sends
     * messages, so runtimeProcess runs on that looper thread.
     */
    private fun initRuntimeProcessTimer() {
        val handler = Handler(Handler.Callback {
            runtimeProcess()
            return@Callback true
        })
        // Cancels any previous Timer so a restart does not leave two tickers posting.
        runtimeProcess?.cancel()
        runtimeProcess = null
        runtimeProcess = Timer()
        // Ticks every 100 ms and hands processing over to the handler's thread
        runtimeProcess?.schedule(0, 100) {
            handler.sendEmptyMessage(0)
        }
    }

    /**
     * Runs after delayStartNewChallenge's wait. It resets the state to PENDING, clears the
     * validation and timeout timers and restarts the ticker for the new target.
     */
    fun setChallenge(fvChallenge: FVData.FVChallenge, newTargetCircle: FVData.MCircle) {
        delayStartNewChallenge {
            currentChallenge = fvChallenge
            ++challengeCount
            currentState = FVData.FVChallengeState.PENDING
            targetFaceCircle = newTargetCircle
            view.drawTarget(currentChallenge.distance, FVData.FVChallengeState.PENDING)
            view.drawBackgroundWithHole(currentChallenge.distance)
            cancelValidationTimer()
            cancelTimeoutTimer()
            initRuntimeProcessTimer()
        }
    }

    fun setFaceCircle(faceCircle: FVData.MCircle?) {
        // A missing detection becomes a circle at the origin with radius 5000. It fails the radius
        // check for any target whose upper radius bound is below 5000.
        currentRuntimeFace = faceCircle ?: FVData.MCircle(0f, 0f, 5_000f)
    }

    fun setSelfieSettings(settings: SelfieSettings) {
        selfieSettings = settings
    }

    fun release() {
        // A next challenge still waiting to start would otherwise start ticking after release.
        newChallengeTimer.removeCallbacksAndMessages(null)
        destroyChallengeData()
        runtimeProcess?.cancel()
        runtimeProcess = null
    }

    private fun runtimeProcess() {
        val result = compareCircle(currentRuntimeFace, targetFaceCircle)

        // The face is off target while pending. The first challenge always gets the generic OUT
        // hint, and later ones get a hint chosen by distance.
        if (currentState == FVData.FVChallengeState.PENDING && !result) {
            view.drawFace(currentRuntimeFace)
            if (challengeCount <= 1) {
                view.showHint(FVData.MessageTag.OUT)
            } else {
                when (currentChallenge.distance) {
                    FVData.FVDistance.INITIAL -> view.showHint(FVData.MessageTag.OUT)
                    FVData.FVDistance.CLOSE -> view.showHint(FVData.MessageTag.OUT_CLOSE)
                    FVData.FVDistance.FAR -> view.showHint(FVData.MessageTag.OUT_FAR)
                }
            }
            // The per-challenge timeout applies only after the first challenge. Because
            // startTimeoutTimer ignores calls while running, repeated ticks keep the countdown
            // from restarting.
            if (challengeCount > 1) {
                startTimeoutTimer()
                view.drawTimeoutProgress(currentChallenge.distance, currentChallenge.timeout)
            }
        } else if (currentState == FVData.FVChallengeState.PENDING && result) {
            currentState = FVData.FVChallengeState.VERIFY
            startValidationTimer()
            cancelTimeoutTimer()
            view.drawFace(null)
            view.drawTargetProgress(currentChallenge.distance, currentChallenge.validDuration)
            view.clearTimeoutProgress()
            view.showHint(FVData.MessageTag.DETECT)
            // Recording and the total timeout begin only when the first challenge first matches.
            if (challengeCount == 1) {
                startFirstChallengeTime = System.currentTimeMillis()
                view.startRecord()
                startMaxTimeoutTimer()
            }
            startCurrentChallengeTime = System.currentTimeMillis()
        } else if (currentState == FVData.FVChallengeState.VERIFY && !result) {
            currentState = FVData.FVChallengeState.PENDING
            if (challengeCount > 1) {
                startTimeoutTimer()
                view.drawTimeoutProgress(currentChallenge.distance, currentChallenge.timeout)
            } else {
                view.stopRecord()
                cancelMaxTimeoutTimer()
            }
            cancelValidationTimer()
            view.clearTargetProgress(currentChallenge.distance)
            view.showHint(FVData.MessageTag.OUT)
        } else if (currentState == FVData.FVChallengeState.VERIFY && result) {
            view.drawFace(null)
            view.showHint(FVData.MessageTag.DETECT)
        } else if (currentState == FVData.FVChallengeState.ERROR) {
            view.drawFace(null)
            view.clearTimeoutProgress()
            view.clearTargetProgress(currentChallenge.distance)
            view.showHint(FVData.MessageTag.SLOW)
        } else if (currentState == FVData.FVChallengeState.COMPLETE) {
            view.drawFace(null)
            view.clearTimeoutProgress()
            view.clearTargetProgress(currentChallenge.distance)
            view.showHint(FVData.MessageTag.DONE)
            if (challengeCount == 1) view.showHint(FVData.MessageTag.GREAT)
        }
    }

    /**
     * Tolerance scales with the target's own values. Target (200, 300, 100) with thresholdXY 0.1
     * and thresholdRadius 0.2 accepts x in 180..220, y in 270..330 and radius in 80..120, so
     * targets near the origin get a narrow window.
     */
    private fun compareCircle(faceCircle: FVData.MCircle, targetCircle: FVData.MCircle): Boolean {
        val targetXOffset = targetCircle.x * thresholdXY
        val targetYOffset = targetCircle.y * thresholdXY
        val targetROffset = targetCircle.radius * thresholdRadius
        return faceCircle.x >= (targetCircle.x - targetXOffset)
                && faceCircle.x <= (targetCircle.x + targetXOffset)
                && faceCircle.y >= (targetCircle.y - targetYOffset)
                && faceCircle.y <= (targetCircle.y + targetYOffset)
                && faceCircle.radius >= (targetCircle.radius - targetROffset)
                && faceCircle.radius <= (targetCircle.radius + targetROffset)

    }

    /**
     * Handler() binds to the current thread's looper. When it fires it marks the challenge
     * COMPLETE and clears itself before reporting.
     */
    private fun startValidationTimer() {
        if (validateTimer == null) {
            validateTimer = Handler()
            validateTimer?.postDelayed({
                currentState = FVData.FVChallengeState.COMPLETE
                view.drawTarget(currentChallenge.distance, currentState)
                cancelValidationTimer()
                completeChallenge()
            }, currentChallenge.validDuration)
        }
    }

    private fun cancelValidationTimer() {
        validateTimer?.apply {
            removeCallbacksAndMessages(null)
            validateTimer = null
        }
    }

    /**
     * On expiry, destroyChallengeData resets challengeCount to 0 and cancels all three timers
     * before the ERROR state is drawn and reported.
     */
    private fun startTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = Handler()
            timeoutTimer?.postDelayed({
                destroyChallengeData()
                currentState = FVData.FVChallengeState.ERROR
                view.drawTarget(currentChallenge.distance, currentState)
                timeoutChallenge()
            }, currentChallenge.timeout)
        }
    }

    private fun cancelTimeoutTimer() {
        timeoutTimer?.apply {
            removeCallbacksAndMessages(null)
            timeoutTimer = null
        }
    }

    /**
     * Spans all challenges from the first match; totalTimeout is the delay in milliseconds. On
     * expiry it also calls view.totalTimeout.
     */
    private fun startMaxTimeoutTimer() {
        val timeout = selfieSettings.totalTimeout
        if (timeoutMaxTimer == null) {
            timeoutMaxTimer = Handler()
            timeoutMaxTimer?.postDelayed({
                destroyChallengeData()
                currentState = FVData.FVChallengeState.ERROR
                view.drawTarget(currentChallenge.distance, currentState)
                timeoutChallenge()
                view.totalTimeout()
                cancelMaxTimeoutTimer()
            }, timeout)
        }
    }

    private fun cancelMaxTimeoutTimer() {
        timeoutMaxTimer?.apply {
            removeCallbacksAndMessages(null)
            timeoutMaxTimer = null
        }
    }

    /**
     * Offsets are relative to the first challenge's match. With the first match at 10000, this
     * match at 14000 and completion at 15000, ts_start is 4000 and ts_end is 5000.
     */
    private fun completeChallenge() {
        APILog.videoTimestampJson.put(JSONObject().also { obj ->
            obj.put("challenge_id", currentChallenge.id)
            obj.put("ts_start", (startCurrentChallengeTime - startFirstChallengeTime))
            obj.put("ts_end", (System.currentTimeMillis() - startFirstChallengeTime))
        })
        view.complete()

        lastCompleteChallengeTime = System.currentTimeMillis()
    }

    /**
     * A timeout discards every recorded challenge timestamp.
     */
    private fun timeoutChallenge() {
        APILog.videoTimestampJson = JSONArray()
        lastCompleteChallengeTime = System.currentTimeMillis()
        view.timeout()
    }

    private fun delayStartNewChallenge(action: () -> Unit) {
        val now = System.currentTimeMillis()
        val period = now - lastCompleteChallengeTime

        // ERROR is checked first; otherwise challengeCount still describes the challenge that just
        // finished, so 1 selects the start message duration.
        val delayRelevantTime = when {
            currentState == FVData.FVChallengeState.ERROR -> selfieSettings.errorMessageDuration
            challengeCount == 1 -> selfieSettings.startSuccessMessageDuration
            else -> selfieSettings.successMessageDuration
        }

        if (lastCompleteChallengeTime == 0L || period >= delayRelevantTime) {
            action.invoke()
        } else {
            // Waits out the rest of the message time. With a 1500 ms duration and the last
            // completion 600 ms ago, the action runs after 900 ms.
            newChallengeTimer.postDelayed({ action.invoke() }, delayRelevantTime - period)
        }
    }

    /**
     * Leaves the ticker and newChallengeTimer running. With challengeCount at 0, the next
     * setChallenge counts as the first again.
     */
    fun destroyChallengeData() {
        challengeCount = 0
        cancelMaxTimeoutTimer()
        cancelTimeoutTimer()
        cancelValidationTimer()
    }

}
