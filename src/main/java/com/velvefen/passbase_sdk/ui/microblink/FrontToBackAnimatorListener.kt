/*
 * Waits for FrontToBackAnimation's fade-out to end, invokes the owner's onAnimationEnd callback,
 * then sets the image's alpha to 0. It ignores repeat, cancel and start events.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.animation.Animator
import android.widget.ImageView

internal class FrontToBackAnimatorListener(private val imageView: ImageView, private val owner: FrontToBackAnimation) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        owner.onAnimationEnd.invoke()
        imageView.alpha = 0f
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
