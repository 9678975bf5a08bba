/*
 * Hides the extra overlay image and plays a card animation of about 2.5 seconds on the center
 * image: a one-second Y rotation with the back image swapped in midway, a fade-in, then a
 * fade-out. The fade-out's listener reports completion through onAnimationEnd.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.velvefen.passbase_sdk.R

/**
 * Flips the card image from its front to its back side, then fades it out.
 */
internal class FrontToBackAnimation(val microbl: Microbl, val onAnimationEnd: () -> Unit) : Runnable {
    override fun run() {
        // Only centerAnimImg takes part, so the extra overlay is removed first.
        microbl.centerAnimImgAdd.visibility = View.GONE
        val imageView = microbl.centerAnimImg
        imageView.alpha = 0f
        imageView.setImageResource(R.drawable.aic_mb_card_front)
        val swap_time = 500
        // At 500 ms the symmetric 1000 ms rotation is at 90° and edge-on, so the swap to the back
        // image happens while the card is not visible.
        Handler().postDelayed(ShowCardBackRunnable(imageView), swap_time.toLong())
        // rotation
        ObjectAnimator
            .ofFloat(imageView, "rotationY", 0.0f, 180f)
            .apply {
                duration = 1000
                startDelay = 0
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }

        // fade in
        ObjectAnimator
            .ofFloat(imageView, "alpha", 0f, 1f)
            .apply {
                duration = 500
                startDelay = 0
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }

        ObjectAnimator.ofFloat(imageView, "alpha", 1f, 0f)
            .apply {
                duration = 1000
                // Starts 500 ms after the rotation ends at 1000 ms, so the fade-out runs from 1500
                // ms to 2500 ms.
                startDelay = (1500 + 0).toLong()
                interpolator = AccelerateDecelerateInterpolator()
                // Only this last animator has the listener, so completion is reported after the
                // whole sequence.
                addListener(FrontToBackAnimatorListener(imageView, this@FrontToBackAnimation))
                start()
            }
    }
}
