package com.velvefen.passbase_sdk.ui.microblink

/**
 * Runs once autofocus is stable and requests the high-resolution still.
 */
internal class HighResImageStableListener(val owner: GetHighResImageAutofocus) : () -> Unit {
    override fun invoke() {
        owner.microbl.mRecognizerView?.captureHighResImage(HighResImageCapture(this))
    }
}
