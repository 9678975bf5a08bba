/*
 * Frame callback for the forward target animation. Each frame it writes the sweep into the view,
 * clears the shared bitmap, and redraws the arc with the view's target paint. It then pushes the
 * same bitmap into the progress ImageView, so the canvas must be drawing into that bitmap.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ImageView

import com.velvefen.passbase_sdk.R

/**
 * Draws the filling target ring (0° to 359°) and keeps the current sweep in the view, where the
 * reverse animation starts from it.
 */
internal class TargetProgressUpdateListener(
    private val valueAnimator: ValueAnimator,
    private val view: FaceDetectView,
    private val canvas: Canvas,
    private val circle: FVData.MCircle,
    private val bitmap: Bitmap,
    private val fvDistance: FVData.FVDistance,
    private val duration: Long
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val sweep = valueAnimator.animatedValue as Float
        // Written before drawing, so if the animation is cancelled at 180°, the value left in the
        // view is 180.
        view.bufferTargetProgress = sweep
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // In Android arcs 270° is 12 o'clock and angles run clockwise, so 269° starts one degree
        // before the top; a full 359° sweep ends at 268°, just short of closing.
        canvas.drawArc(circle.rectF, 269f, sweep, false, view.paintForProgressTarget)
        view.findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(bitmap)
    }
}
