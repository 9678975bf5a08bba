/*
 * After the error delay, starts a 300 ms fade-in of the default reticle and, without waiting for
 * it, restarts scanning through the owner's Microbl.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.velvefen.passbase_sdk.R

internal class CheckScannedDocShowErrorRestart(private val owner: CheckScannedDocShowError) : Runnable {
    override fun run() {
        owner.microbl.centerAnimImg.alpha = 0f
        owner.microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
        owner.microbl.centerAnimImg.animate().alpha(1f).setDuration(300).start()
        owner.microbl.restartScan()
    }
}
