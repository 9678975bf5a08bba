/*
 * Called with no arguments, it logs a passport-instead-of-license warning, fades the center
 * reticle in with its error image, and posts CheckScannedDocShowErrorRestart for 1.5 seconds
 * later.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog

internal class CheckScannedDocShowError(val microbl: Microbl) : () -> Unit {
    override fun invoke() {
        APILog().sendMessage("user tried to scan PASSPORT instead of DRIVERS_LICENSE", APILog.APILogType.WARNING)
        microbl.centerAnimImg.alpha = 0f
        microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_error)
        microbl.centerAnimImg.animate().alpha(1f).setDuration(300).start()
        // Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
        Handler().postDelayed(
            CheckScannedDocShowErrorRestart(this),
            1500
        )
    }
}
