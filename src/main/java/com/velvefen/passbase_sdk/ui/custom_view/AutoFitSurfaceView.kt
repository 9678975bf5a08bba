package com.velvefen.passbase_sdk.ui.custom_view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * Camera preview surface that keeps the preview's aspect ratio and fills its parent (centre
 * crop), so it measures larger than the parent on one axis. Each measure is reported to the
 * listener as (measuredWidth, measuredHeight).
 */
class AutoFitSurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {

    private var aspectRatio = 0f
    private var onMeasureListener: (Int, Int) -> Unit = { _, _ -> }

    /**
     * Takes the preview buffer size; in portrait the width and height swap.
     */
    fun setAspectRatio(width: Int, height: Int) {
        aspectRatio = width.toFloat() / height.toFloat()
        holder.setFixedSize(width, height)
        requestLayout()
    }

    fun setOnMeasureListener(listener: (Int, Int) -> Unit) {
        onMeasureListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == 0f) {
            setMeasuredDimension(width, height)
        } else {
            val ratio = if (width > height) aspectRatio else 1f / aspectRatio
            if (width < height * ratio) {
                setMeasuredDimension((height * ratio).roundToInt(), height)
            } else {
                setMeasuredDimension(width, (width / ratio).roundToInt())
            }
        }
        onMeasureListener(measuredWidth, measuredHeight)
    }
}
