/*
 * Stores a captured high-resolution image and shows it, rotated, in the confirm popup. Continue
 * goes to OnGetHighResPhotoContinue and Try Again goes to OnGetHighResPhotoTryAgain.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.velvefen.passbase_sdk.extension.rotate

internal class OnGetHighResPhoto(val microbl: Microbl, private val highResImageWrapper: HighResImageWrapper) : Runnable {
    override fun run() {
        // The image is added before the popup opens, so Continue's size check already counts it.
        microbl.resultHighResImagesDocs.add(highResImageWrapper)
        microbl.documentConfirmPopupView.show(
            microbl.doc,
            highResImageWrapper.image.convertToBitmap()
                .rotate()
        ).onContinue(
            OnGetHighResPhotoContinue(this)
        )
            .onTryAgain(
                OnGetHighResPhotoTryAgain(this)
            )
    }
}
