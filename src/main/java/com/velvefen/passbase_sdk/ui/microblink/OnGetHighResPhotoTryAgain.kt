/*
 * Try-again choice for the photo popup; calls Microbl.removeLastImage.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal class OnGetHighResPhotoTryAgain(private val owner: OnGetHighResPhoto) : () -> Unit {
    override fun invoke() {
        owner.microbl.removeLastImage()
    }
}
