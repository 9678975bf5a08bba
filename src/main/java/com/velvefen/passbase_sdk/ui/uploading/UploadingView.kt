/*
 * Adds one call to the default view contract: showing or hiding the uploading overlay.
 */
package com.velvefen.passbase_sdk.ui.uploading

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface UploadingView : PassbaseDefaultView {
    fun showUploading(show: Boolean)
}
