/*
 * Frame callback for the reverse target animation. Each frame it wipes the shared bitmap, draws
 * the arc for the current sweep with the view's target paint, and hands the bitmap to the progress
 * ImageView. Only the arc length changes between frames.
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
 * Draws the target ring shrinking from its last sweep back to 0°.
 */
internal class ClearTargetProgressUpdateListener(
    private val valueAnimator: ValueAnimator,
    private val view: FaceDetectView,
    private val canvas: Canvas,
    private val circle: FVData.MCircle,
    private val bitmap: Bitmap
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The value comes from the stored animator, not the callback argument, and must be a
        // Float; an int animator would fail this cast.
        val sweep = valueAnimator.animatedValue as Float
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawArc(circle.rectF, 269f, sweep, false, view.paintForProgressTarget)
        view.findViewById<ImageView>(R.id.face_detect_target_progress).setImageBitmap(bitmap)
    }
}
