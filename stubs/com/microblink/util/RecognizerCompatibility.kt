// Stand-in for the Microblink BlinkID SDK (not available here): tells whether the device can run
// the recogniser, which needs an autofocus camera.
package com.microblink.util

import android.content.Context
import android.content.pm.PackageManager

enum class RecognizerCompatibilityStatus { RECOGNIZER_SUPPORTED, NO_AUTOFOCUS_CAMERA }

object RecognizerCompatibility {
    @JvmStatic
    fun getRecognizerCompatibilityStatus(context: Context): RecognizerCompatibilityStatus =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
            RecognizerCompatibilityStatus.RECOGNIZER_SUPPORTED
        else RecognizerCompatibilityStatus.NO_AUTOFOCUS_CAMERA
}
