/*
 * Saves each high-resolution image held by Microbl as a PNG named from the document id. Each save
 * reports through SaveImageCallback, which fills imageList and finally notifies onSavedImageData.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.extension.save
import com.velvefen.passbase_sdk.model.APIImageData

internal class SaveScannedImages(val microbl: Microbl, private val firstIndex: Int, val imageList: MutableList<APIImageData>, val imageCount: Int, val onSavedImageData: Handler) {

    fun saveImages() {
        for ((index, image) in microbl.resultHighResImagesDocs.withIndex()) {
            // Numbering continues from firstIndex, e.g. firstIndex 2 gives suffixes _2, _3.
            val imgName = "image_${microbl.doc.id}_${firstIndex + index}.png"
            // The callback gets the loop index, not firstIndex + index. A null bitmap skips the
            // save and its callback.
            image.image.convertToBitmap()?.save(microbl, imgName, SaveImageCallback(index, imgName, this))
        }
    }
}
