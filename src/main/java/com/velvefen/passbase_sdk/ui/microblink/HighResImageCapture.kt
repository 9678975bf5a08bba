package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

/**
 * The still may arrive off the UI thread, so it is handed on there.
 */
internal class HighResImageCapture(val owner: HighResImageStableListener) : HighResImageListener {
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
        owner.owner.microbl.runOnUiThread(HighResImageDone(this, highResImageWrapper))
    }
}
