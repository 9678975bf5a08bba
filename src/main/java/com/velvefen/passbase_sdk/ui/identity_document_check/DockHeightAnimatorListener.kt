/*
 * Animates a view's height by copying each integer animator frame into its layout params.
 */
package com.velvefen.passbase_sdk.ui.identity_document_check

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class DockHeightAnimatorListener(
    private val view: View,
    private val params: ViewGroup.LayoutParams
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must emit Int values, as ValueAnimator.ofInt does; any other type throws
        // ClassCastException.
        params.height = animation.animatedValue as Int
        // Reassigning the params makes the view lay out again, so the new height shows.
        view.layoutParams = params
    }
}
