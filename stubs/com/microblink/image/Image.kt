// Stand-in for the Microblink BlinkID SDK (not available here): a captured camera image.
package com.microblink.image

import android.graphics.Bitmap

class Image(private val bitmap: Bitmap) {
    fun convertToBitmap(): Bitmap = bitmap
}
