/*
 * Adds the captured wrapper to Microbl's result list, then gives its bitmap to the onDone callback
 * three owners up the chain.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper

internal class HighResImageDone(private val owner: HighResImageCapture, val highResImageWrapper: HighResImageWrapper) : Runnable {
    override fun run() {
        owner.owner.owner.microbl.resultHighResImagesDocs.add(highResImageWrapper)
        owner.owner.owner.onDone.invoke(highResImageWrapper.image.convertToBitmap())
    }
}
