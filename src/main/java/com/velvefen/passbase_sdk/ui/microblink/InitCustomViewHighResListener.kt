/*
 * Receives the high-resolution image requested by a scan-button tap and forwards the wrapper
 * unchanged to Microbl.onGetHighResPhoto.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class InitCustomViewHighResListener(private val owner: InitCustomViewScanClick) : HighResImageListener {
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
        owner.microbl.onGetHighResPhoto(highResImageWrapper)
    }
}
