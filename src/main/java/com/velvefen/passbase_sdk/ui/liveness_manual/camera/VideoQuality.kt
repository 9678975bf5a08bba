package com.velvefen.passbase_sdk.ui.liveness_manual.camera

/**
 * Source of the recording and analysis size: the camera's 480p output size or the camcorder
 * profile's frame.
 */
enum class VideoQuality {
    QUALITY_480P,
    CAMCODER_720P
}
