/*
 * Shows the card's back drawable; FrontToBackAnimation posts it midway through the flip.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.widget.ImageView
import com.velvefen.passbase_sdk.R

internal class ShowCardBackRunnable(private val imageView: ImageView) : Runnable {
    override fun run() {
        imageView.setImageResource(R.drawable.aic_mb_card_back)
    }
}
