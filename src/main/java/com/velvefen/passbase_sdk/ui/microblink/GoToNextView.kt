package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.extension.save
import com.velvefen.passbase_sdk.model.APIImageData

internal class GoToNextView(val microbl: Microbl, private val dIndex: Int, val imageList: MutableList<APIImageData>, val resSize: Int, val onSavedImageData: Handler) {

    fun saveImages() {
        for ((index, image) in microbl.resultHighResImagesDocs.withIndex()) {
            // Numbering continues from dIndex, e.g. dIndex 2 gives suffixes _2, _3.
            val imgName = "image_${microbl.doc.id}_${dIndex + index}.png"
            // A null bitmap is skipped and never reaches SaveImageCallback.
            image.image.convertToBitmap()?.save(microbl, imgName, SaveImageCallback(index, imgName, this))
        }
    }
}
