/*
 * Runs once per saved image and appends its path and name to imageList, with the flag true for
 * index 1 or more.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.velvefen.passbase_sdk.model.APIImageData

internal class SaveImageCallback(private val index: Int, private val name: String, private val owner: SaveScannedImages) : (String, Double, Double) -> Unit {
    override fun invoke(path: String, mb: Double, newSizeMb: Double) {
        val imageData = APIImageData(path, index >= 1, name)
        owner.imageList.add(imageData)
        // For example, with imageCount 2, index 1 gives 1 + 1 >= 2 and sends empty message 0.
        if (index + 1 >= owner.imageCount) {
            owner.onSavedImageData.sendEmptyMessage(0)
        }
    }
}
