/*
 * Frame callback for the timeout countdown. Each frame it clears the shared bitmap, draws the full
 * outline with outPaint, and then draws the progress arc over it. The result is pushed into the
 * timeout ImageView, so the canvas must be drawing into that bitmap.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.widget.ImageView

import com.velvefen.passbase_sdk.R

/**
 * Draws the timeout countdown: a faint full ring with the remaining time (360° to 0°) over it,
 * clockwise from 12 o'clock.
 */
internal class TimeoutProgressUpdateListener(
    private val valueAnimator: ValueAnimator,
    private val view: FaceDetectView,
    private val duration: Long,
    private val canvas: Canvas,
    private val rectF: RectF,
    private val outPaint: Paint,
    private val progressPaint: Paint,
    private val bitmap: Bitmap
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val sweep = valueAnimator.animatedValue as Float
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The outline is drawn first so the progress arc paints on top of it.
        canvas.drawArc(rectF, 0f, 360f, false, outPaint)
        // 270° is 12 o'clock in Android arcs. At a sweep of 180, halfway through, the arc runs
        // from the top through the right side to the bottom.
        canvas.drawArc(rectF, 270f, sweep, false, progressPaint)
        view.findViewById<ImageView>(R.id.face_detect_timeout_progress).setImageBitmap(bitmap)
    }
}
