/*
 * Draws the liveness-challenge overlay on top of the camera preview and passes face-detection
 * results to a FaceDetectPresenter. ML Kit faces come in through setRuntimeData, are reduced to
 * one MCircle in preview coordinates, and are handed to the presenter. The view's draw, hint,
 * timeout, complete and record overrides render separate ImageView layers or call the callbacks
 * the host has registered. Coordinates are kept in preview units held in windowSize and turned
 * into view pixels through scaleXY, so initPreview must run before drawing gives sensible sizes.
 * Progress arcs are ValueAnimators that are kept in fields so that only one of each kind runs at a
 * time.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.SelfieSettings
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallenge
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallengeState
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVDistance
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MCircle
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MessageTag
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect.FaceDetectViewManager
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect.IFaceDetectView

import kotlin.math.pow
import kotlin.math.sqrt

internal class FaceDetectView : FrameLayout, IFaceDetectView, FaceDetectViewManager {

    companion object {
        const val TAG = "FaceDetectView"
    }

    /**
     * Host callbacks stay null until the matching setter runs. Each forwarding method uses
     * ?.invoke, so an event that arrives before registration does nothing.
     */
    private var onStartRecord: (() -> Unit)? = null
    private var onStopRecord: (() -> Unit)? = null
    private var onTimeout: (() -> Unit)? = null
    private var onTotalTimeout: (() -> Unit)? = null
    private var onFaceVerify: (() -> Unit)? = null

    /**
     * White at alpha 200 of 255, drawn over the whole view except the hole cut by
     * drawBackgroundWithHole.
     */
    private val backgroundColor = Color.argb(200, 255, 255, 255)

    private val targetColorNormal = Color.WHITE
    private val targetColorError = Color.rgb(240, 70, 40)
    private val targetColorComplete = Color.rgb(0, 160, 100)

    /**
     * Dashed yellow stroke for the detected-face circle that drawFace animates.
     */
    private val paintForFace = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
        style = Paint.Style.STROKE
        color = Color.rgb(255, 255, 0)
        strokeWidth = 6f
    }

    private val paintForTarget = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        style = Paint.Style.STROKE
        color = targetColorNormal
        strokeWidth = 15f
    }

    /**
     * Internal, so other code in the module can read it; the progress update listener is built
     * with a reference to this view.
     */
    internal val paintForProgressTarget = Paint().apply {
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        style = Paint.Style.STROKE
        color = targetColorComplete
        strokeWidth = 15f
    }

    /**
     * clearTargetProgress reads this as the start of its rewind animation. This class only ever
     * sets it to 0, so any other value is written through this internal field from outside the
     * class.
     */
    internal var bufferTargetProgress = 0f

    /**
     * Field initializers run before layout, when width and height are 0, so this starts as (0, 0,
     * 0). It holds the last face circle in unscaled preview units, and each drawFace animates from
     * it.
     */
    private val faceBuffer = MCircle(width / 2f, height / 2f, 0f)

    /**
     * Receives this view at construction; its init() is called only after the layout is inflated.
     */
    private val presenter: FaceDetectPresenter = FaceDetectPresenter(this)

    /**
     * Created lazily by drawFace once the view has a size, then reused for every frame.
     */
    internal var bmp: Bitmap? = null

    /**
     * Starts at (1, 1) so that scaleXY never divides by zero before initPreview runs.
     */
    private val windowSize = Point(1, 1)
    /**
     * Set by setSurfaceMeasure and (0, 0) until then; only its x is used, for the horizontal
     * offset of the camera surface.
     */
    private var measureSize = Point()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    /**
     * Inflating first lets every later findViewById call find the overlay ImageViews and the hint
     * TextView.
     */
    private fun init(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.face_detect_view, this, true)
        presenter.init()
    }

    override fun initPreview(
        previewWidth: Int,
        previewHeight: Int
    ) {
        // Width and height are stored swapped, so initPreview(640, 480) gives windowSize (480,
        // 640). All later preview maths use this swapped size.
        windowSize.set(previewHeight, previewWidth)
    }

    override fun setSelfieSettings(settings: SelfieSettings) {
        presenter.setSelfieSettings(settings)
    }

    override fun setRuntimeData(faces: List<Face>) {
        this.setFace(faces)
    }

    override fun release() {
        presenter.release()
    }

    private fun setFace(faces: List<Face>) {
        // Only the first detected face is used. A face without its NOSE_BASE or eye landmarks
        // counts as no face.
        val detectedFace = faces.firstOrNull()
        val faceCenter = detectedFace?.getLandmark(FaceLandmark.NOSE_BASE)?.position
        if (detectedFace != null && faceCenter != null && detectedFace.getLandmark(FaceLandmark.LEFT_EYE) != null
            && detectedFace.getLandmark(FaceLandmark.RIGHT_EYE) != null) {
            // Half the width by which the surface is wider than the view, turned into preview
            // units in Int arithmetic before the 0.95 factor. For example, measureSize.x 1200,
            // width 1080 and windowSize.x 480 give 60 * 480 / 1080 = 26, then 24.7.
            val deltaWidth = (measureSize.x - width).div(2) * windowSize.x / width * 0.95f
            // Only x is shifted; y and the radius stay in raw preview units and are not mirrored
            // here.
            val face = MCircle(
                faceCenter.x - deltaWidth,
                faceCenter.y,
                getCircleRadius(detectedFace)
            )
            presenter.setFaceCircle(face)
        } else {
            // Passing null tells the presenter that there is no usable face in this frame.
            presenter.setFaceCircle(null)
        }
    }

    override fun setSurfaceMeasure(x: Int, y: Int) {
        measureSize = Point(x, y)
    }

    override fun timeout() {
        onTimeout?.invoke()
    }

    override fun totalTimeout() {
        onTotalTimeout?.invoke()
    }

    override fun complete() {
        onFaceVerify?.invoke()
    }

    override fun destroyData() {
        presenter.destroyChallengeData()
    }

    override fun setNewChallenge(challengeParameters: ChallengeParameters?, challengeId: String?) {
        // A null challenge from FVChallenge.transition sends the flow to router.error instead of
        // starting a challenge.
        val challenge = FVChallenge.transition(challengeParameters, challengeId)
        if (challenge != null) {
            // Everything here is in preview units, not view pixels. With windowSize (480, 640), a
            // distance bias of 0.6 and a target bias of (0.5, 0.5), the target is centred at (240,
            // 320) with radius 144.
            val radius = windowSize.x / 2f * presenter.getBiasByDistance(challenge.distance)
            val targetBias = presenter.getTargetBiasByChallenge(challenge)
            val initialTarget = MCircle(
                windowSize.x * targetBias.x,
                windowSize.y * targetBias.y,
                radius
            )
            presenter.setChallenge(challenge, initialTarget)
        } else {
            router.error(true, null)
        }
    }

    override fun setStartRecordCallback(action: () -> Unit) {
        onStartRecord = action
    }

    override fun setStopRecordCallback(action: () -> Unit) {
        onStopRecord = action
    }

    override fun setOnTimeout(action: () -> Unit) {
        onTimeout = action
    }

    override fun setOnTotalTimeout(action: () -> Unit) {
        onTotalTimeout = action
    }

    override fun setOnFaceVerify(action: () -> Unit) {
        onFaceVerify = action
    }

    override fun startRecord() {
        onStartRecord?.invoke()
    }

    override fun stopRecord() {
        onStopRecord?.invoke()
    }

    override fun drawBackgroundWithHole(fvDistance: FVDistance) {
        // The extra 15 px matches the target's stroke width, so the whole dashed ring, which is
        // centred on the radius, lies inside the cleared area.
        val holeRadius = getRadiusFromFVDistance(fvDistance) + 15f
        val bitmap = Bitmap.createBitmap(this.width + 1, this.height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        val circlePaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            style = Paint.Style.FILL
            color = Color.WHITE
            // CLEAR sets the circle's pixels to fully transparent, which lets the preview show
            // through the overlay.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.drawCircle(this.width / 2f, this.height / 2f, holeRadius, circlePaint)
        findViewById<ImageView>(R.id.face_detect_background).apply {
            setImageBitmap(bitmap)
        }
    }

    /**
     * Both circles are scaled into view pixels, and the radius uses the x scale only. faceBuffer
     * is updated before animating, so the next call starts from this call's target. A null circle
     * only hides the layer and keeps faceBuffer, so a face that reappears animates from its last
     * position.
     */
    override fun drawFace(mCircle: MCircle?) {
        if (bmp == null && width > 0 && height > 0) {
            bmp = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888)
        }
        if (mCircle != null) {
            val previousCircle = MCircle(faceBuffer.x, faceBuffer.y, faceBuffer.radius).apply {
                x *= scaleXY.x
                y *= scaleXY.y
                radius *= scaleXY.x
            }
            val nextCircle = MCircle(mCircle.x, mCircle.y, mCircle.radius).apply {
                x *= scaleXY.x
                y *= scaleXY.y
                radius *= scaleXY.x
            }
            faceBuffer.set(mCircle)

            bmp?.let { b ->
                val c = Canvas(b)
                // A new 100 ms animator is started on every call, and all of them draw into the
                // same shared bitmap.
                ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("x", previousCircle.x, nextCircle.x),
                    PropertyValuesHolder.ofFloat("y", previousCircle.y, nextCircle.y),
                    PropertyValuesHolder.ofFloat("r", previousCircle.radius, nextCircle.radius)
                ).apply {
                    duration = 100
                }.also { valueAnimator ->
                    valueAnimator.addUpdateListener {
                        val cx = it.getAnimatedValue("x") as Float
                        val cy = it.getAnimatedValue("y") as Float
                        val cr = it.getAnimatedValue("r") as Float

                        //below is needed to clear image buffer before draw
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        //image is flipped horizontally. x is flipped too
                        c.drawCircle(
                            width - cx,
                            cy,
                            cr,
                            paintForFace
                        )

                        findViewById<ImageView>(R.id.face_detect_face).setImageBitmap(bmp)
                    }

                    valueAnimator.start()
                }
            }
        } else {
            findViewById<ImageView>(R.id.face_detect_face).apply {
                // The bitmap and faceBuffer are kept, so the next non-null circle can draw again
                // without reallocating.
                setImageBitmap(null)
            }
        }
    }

    override fun drawTarget(fvDistance: FVDistance, challengeState: FVChallengeState) {
        val radius = getRadiusFromFVDistance(fvDistance)
        // ERROR uses the same red as the SLOW hint, COMPLETE uses the same green as GREAT and
        // DONE, and every other state is white.
        paintForTarget.color = when (challengeState) {
            FVChallengeState.ERROR -> targetColorError
            FVChallengeState.COMPLETE -> targetColorComplete
            else -> targetColorNormal
        }
        val bitmap = Bitmap.createBitmap(this.width + 1, this.height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circle = MCircle(this.width / 2f, this.height / 2f, radius)

        // Android arcs are measured clockwise from three o'clock, so a start of 269° is at the
        // top. A 359° sweep leaves a 1° gap.
        canvas.drawArc(
            circle.rectF,
            269f,
            359f,
            false,
            paintForTarget
        )
        findViewById<ImageView>(R.id.face_detect_target).apply {
            setImageBitmap(bitmap)
        }
    }

    /**
     * Non-null while a fill or rewind animation owns the target-progress layer; drawTargetProgress
     * starts nothing while it is set.
     */
    private var targetProgressAnimation: ValueAnimator? = null

    /**
     * The fill runs linearly from 0 to 359 degrees over the given duration, and the update
     * listener draws into the captured canvas and bitmap. If a fill or a rewind is already
     * running, the call only resets bufferTargetProgress.
     */
    override fun drawTargetProgress(fvDistance: FVDistance, duration: Long) {
        bufferTargetProgress = 0f
        if (targetProgressAnimation == null) {
            val bitmap = Bitmap.createBitmap(
                this.width + 1,
                this.height + 1,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val radius = getRadiusFromFVDistance(fvDistance)
            val circle = MCircle(this.width / 2f, this.height / 2f, radius)

            targetProgressAnimation = ValueAnimator.ofFloat(0f, 359f).apply {
                interpolator = LinearInterpolator()
                this.duration = duration
            }.also { valueAnimator ->
                valueAnimator.addUpdateListener(
                    TargetProgressUpdateListener(
                        valueAnimator,
                        this,
                        canvas,
                        circle,
                        bitmap,
                        fvDistance,
                        duration
                    )
                )
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}

                    // Clears the bitmap and shows it empty, then drops the field so the next
                    // drawTargetProgress can start a new fill.
                    override fun onAnimationEnd(animation: Animator?) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        findViewById<ImageView>(R.id.face_detect_target_progress).apply {
                            setImageBitmap(bitmap)
                        }
                        targetProgressAnimation?.cancel()
                        targetProgressAnimation = null
                    }

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationRepeat(animation: Animator?) {}

                }
                )
                valueAnimator.start()
            }
        }
    }

    /**
     * Cancelling a running Android animator also runs its onAnimationEnd, so any running fill
     * first clears its own layer. A rewind then runs from bufferTargetProgress down to 0 over 100
     * ms with acceleration.
     */
    override fun clearTargetProgress(fvDistance: FVDistance) {
        targetProgressAnimation?.cancel()
        targetProgressAnimation = null
        findViewById<ImageView>(R.id.face_detect_target_progress).apply {
            setImageBitmap(null)
        }

        val bitmap = Bitmap.createBitmap(this.width + 1, this.height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val radius = getRadiusFromFVDistance(fvDistance)
        val circle = MCircle(this.width / 2f, this.height / 2f, radius)

        // The field was set to null just above, so a rewind animator is created here.
        if (targetProgressAnimation == null) {
            targetProgressAnimation = ValueAnimator.ofFloat(bufferTargetProgress, 0f).apply {
                interpolator = AccelerateInterpolator()
                this.duration = 100
            }.also { valueAnimator ->
                valueAnimator.addUpdateListener(
                    ClearTargetProgressUpdateListener(
                        valueAnimator,
                        this,
                        canvas,
                        circle,
                        bitmap
                    )
                )
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}

                    // Only now is the layer emptied and the field released. Until then,
                    // drawTargetProgress calls find the rewind still in the field and do not
                    // start.
                    override fun onAnimationEnd(animation: Animator?) {
                        findViewById<ImageView>(R.id.face_detect_target_progress).apply {
                            setImageBitmap(null)
                        }
                        targetProgressAnimation?.cancel()
                        targetProgressAnimation = null
                    }

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationRepeat(animation: Animator?) {}

                }
                )
                valueAnimator.start()
            }
        }
        // ofFloat has already taken the start value, so resetting here does not change the running
        // rewind.
        bufferTargetProgress = 0f
    }

    /**
     * Non-null while the countdown ring is running; a second drawTimeoutProgress during that time
     * has no effect.
     */
    private var timeoutProgressAnimation: ValueAnimator? = null

    override fun drawTimeoutProgress(fvDistance: FVDistance, duration: Long) {
        val bitmap = Bitmap.createBitmap(this.width + 1, this.height + 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Alpha is (30 / 100f * 255f).toInt() = 76, a faint white track under the bright progress
        // stroke.
        val outPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.argb((30 / 100f * 255f).toInt(), 255, 255, 255)
            strokeWidth = 5f
        }
        val progressPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
        }
        // getRadiusFromFVDistance already returns view pixels, so the ring sits 20 px inside the
        // target circle.
        val radius = getRadiusFromFVDistance(fvDistance) - 20f
        val rectF = MCircle(this.width / 2f, this.height / 2f, radius).rectF

        if (timeoutProgressAnimation == null) {
            // Counts down from 360 to 0 degrees linearly over the timeout duration.
            timeoutProgressAnimation = ValueAnimator.ofFloat(360f, 0f).apply {
                interpolator = LinearInterpolator()
                this.duration = duration
            }.also { valueAnimator ->
                valueAnimator.addUpdateListener(
                    TimeoutProgressUpdateListener(
                        valueAnimator,
                        this,
                        duration,
                        canvas,
                        rectF,
                        outPaint,
                        progressPaint,
                        bitmap
                    )
                )
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}

                    // Empties the ring's bitmap and frees the field so that a later timeout can be
                    // drawn.
                    override fun onAnimationEnd(animation: Animator?) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        findViewById<ImageView>(R.id.face_detect_timeout_progress).apply {
                            setImageBitmap(bitmap)
                        }
                        timeoutProgressAnimation?.cancel()
                        timeoutProgressAnimation = null
                    }

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationRepeat(animation: Animator?) {}

                }
                )
                valueAnimator.start()
            }
        }
    }

    /**
     * Cancelling a running animator runs its end listener as well; the layer is then set to no
     * image at all.
     */
    override fun clearTimeoutProgress() {
        timeoutProgressAnimation?.cancel()
        timeoutProgressAnimation = null
        findViewById<ImageView>(R.id.face_detect_timeout_progress).apply {
            setImageBitmap(null)
        }
    }

    override fun showHint(messageTag: MessageTag) {
        // The maps are rebuilt and the strings re-read on every call. The half-transparent black
        // has alpha (50 / 100f * 255f).toInt() = 127.
        val colorTagResource = mapOf(
            Pair(MessageTag.OUT, Color.argb((50 / 100f * 255f).toInt(), 0, 0, 0)),
            Pair(MessageTag.OUT_CLOSE, Color.argb((50 / 100f * 255f).toInt(), 0, 0, 0)),
            Pair(MessageTag.OUT_FAR, Color.argb((50 / 100f * 255f).toInt(), 0, 0, 0)),
            Pair(MessageTag.GREAT, Color.rgb(0, 160, 100)),
            Pair(MessageTag.MOVE_INSIDE, Color.argb((50 / 100f * 255f).toInt(), 0, 0, 0)),
            Pair(MessageTag.SLOW, Color.rgb(240, 70, 40)),
            Pair(MessageTag.DETECT, Color.argb((50 / 100f * 255f).toInt(), 0, 0, 0)),
            Pair(MessageTag.DONE, Color.rgb(0, 160, 100))
        )

        // OUT_CLOSE and MOVE_INSIDE show the same prompt string.
        val messageTagResource = mapOf(
            Pair(MessageTag.OUT, context.getString(R.string.challengeInitializer)),
            Pair(MessageTag.OUT_CLOSE, context.getString(R.string.challengeStartPromt)),
            Pair(MessageTag.OUT_FAR, context.getString(R.string.challengeFarDistancePrompt)),
            Pair(MessageTag.GREAT, context.getString(R.string.challengeStartSuccess)),
            Pair(MessageTag.MOVE_INSIDE, context.getString(R.string.challengeStartPromt)),
            Pair(MessageTag.SLOW, context.getString(R.string.challengeTimeout)),
            Pair(MessageTag.DETECT, context.getString(R.string.challengeValidation)),
            Pair(MessageTag.DONE, context.getString(R.string.challengeFinishSuccess))
        )

        findViewById<TextView>(R.id.hint_text).apply {
            // A tag missing from the map gives a transparent background and, below, empty text.
            backgroundTintList = ColorStateList.valueOf(colorTagResource[messageTag] ?: Color.TRANSPARENT)
        }
        findViewById<TextView>(R.id.hint_text).apply {
            text = messageTagResource[messageTag] ?: ""
        }
    }

    /**
     * Turns a distance into a radius in view pixels. With windowSize.x 480 and bias 0.6 the
     * preview radius is 144; with a view width of 1080 the scale is 2.25, giving 324 px.
     */
    private fun getRadiusFromFVDistance(fvDistance: FVDistance): Float {
        val bias = presenter.getBiasByDistance(fvDistance)
        val previewRadius = windowSize.x / 2f * bias
        return previewRadius * scaleXY.x
    }

    /**
     * Recomputed on every access from the current view size, so it is (0, 0) before layout. For
     * example, a 1080x1920 view over windowSize (480, 640) gives (2.25, 3).
     */
    private val scaleXY: PointF
        get() {
            val x = width / windowSize.x.toFloat()
            val y = height / windowSize.y.toFloat()
            return PointF(x, y)
        }

    private fun getCircleRadius(face: Face): Float {
        // setFace passes only faces that have all three landmarks.
        val leftEyePosition = face.getLandmark(FaceLandmark.LEFT_EYE)!!
            .position
        val rightEyePosition = face.getLandmark(FaceLandmark.RIGHT_EYE)!!
            .position
        val nosePosition = face.getLandmark(FaceLandmark.NOSE_BASE)!!
            .position
        // The same surface offset as in setFace, but without the 0.95 factor.
        val imagePadding = ((measureSize.x - width).div(2) * windowSize.x / width).toFloat()
        // Every point is mirrored and shifted by the same amounts, which does not change the
        // distances between them, so the result equals the one from the raw landmark positions.
        val a = PointF(
            windowSize.x - leftEyePosition.x + imagePadding, leftEyePosition.y
        )
        val b = PointF(
            windowSize.x - rightEyePosition.x + imagePadding, rightEyePosition.y
        )
        val c = PointF(
            windowSize.x - nosePosition.x + imagePadding, nosePosition.y
        )
        val dLL = getDistance(a, c)
        val dRR = getDistance(b, c)
        val dLR = getDistance(a, b) * 0.8
        // The mean eye-to-nose distance plus 0.8 of the eye spacing. With 50 px from each eye to
        // the nose and 60 px between the eyes, the result is 50 + 48 = 98 preview units.
        return ((dLL + dRR) / 2 + dLR).toFloat()
    }

    /**
     * Plain Euclidean distance between the two points.
     */
    private fun getDistance(pointA: PointF, pointB: PointF): Float {
        return sqrt((pointB.x - pointA.x).pow(2) + (pointB.y - pointA.y).pow(2))
    }
}
