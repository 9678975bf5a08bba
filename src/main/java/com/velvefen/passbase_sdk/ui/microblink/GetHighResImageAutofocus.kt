/*
 * Defers capture until Microbl's focus handler reports stable autofocus, handing this object, with
 * its onDone, to HighResImageStableListener.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.graphics.Bitmap

internal class GetHighResImageAutofocus(val microbl: Microbl, val onDone: (Bitmap) -> Unit) : Runnable {
    override fun run() {
        microbl.microblinkFocusHandler.onStableAutofocusListener(HighResImageStableListener(this))
    }
}
