package com.velvefen.passbase_sdk.ui.liveness_manual.camera

/**
 * Liveness or Document Scan
 */
enum class CameraMode {
    /**
     * Chooses the camera setup in init and the size from getRecordSize.
     */
    LIVENESS,
    DOCUMENT_SCAN
}
