package com.velvefen.passbase_sdk.ui.microblink

import android.view.View
import com.velvefen.passbase_sdk.data.APILog

/**
 * Torch button: asks the recogniser view to switch the torch; the callback flips the state.
 */
internal class TorchButtonClick(val microbl: Microbl) : View.OnClickListener {
    override fun onClick(v: View?) {
        APILog().addToFileLog("MicroblinkScreen click on microblink flash")
        microbl.mRecognizerView?.setTorchState(!microbl.mTorchOn, TorchStateCallback(this))
    }
}
