package com.velvefen.passbase_sdk.ui.liveness_manual.camera

import android.graphics.Bitmap
import android.media.CamcorderProfile
import android.util.Size

import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView

import java.io.File

/**
 * Interface used to communicate with implementation {@link CameraService}
 */
interface ICameraService {

    /**
     * Returns the camcorder profile. Its videoFrameWidth and videoFrameHeight size the face
     * preview when videoQuality is CAMCODER_720P. For QUALITY_480P, getRecordSize supplies the
     * size instead.
     */
    fun getCamCoderProfile(): CamcorderProfile

    /**
     * Initialization of camera
     * @param mode {@link CameraMode}
     * @param viewFinder {@link AutoFitSurfaceView} preview of camera
     * @param resultCallback {@link Function0<T>} callback to notify about success camera initialization
     */
    fun init(mode: CameraMode, viewFinder: AutoFitSurfaceView, resultCallback: () -> Unit)

    /**
     * Should be called to release camera resources
     */
    fun release()

    /**
     * Used to execute code after camera preview frame measurement
     * @param action {@link Function2<T>} with parameters: width -> Int, height -> Int
     */
    fun setOnMeasureCallback(action: (width: Int, height: Int) -> Unit)

    /**
     * Enable or disable flashlight
     * @param enabled Boolean, if true flashlight light will be enabled, otherwise disabled
     */
    fun enableFlashLight(enabled: Boolean)

    /**
     * Start record video
     */
    fun startRecord()

    /**
     * Stop record video
     * @return Created file, or null when the recorder failed to stop
     */
    fun stopRecord(): File?

    /**
     * Capture image
     * @param resultCallback {@link Function1<T>} with parameter image -> Bitmap
     */
    fun captureImage(resultCallback: (Bitmap) -> Unit)

    /**
     * Return video size bases on {@link CameraMode}
     * @param mode {@link CameraMode}
     */
    fun getRecordSize(mode: CameraMode?): Size?

    /**
     * Set {@link Function1<T>} with parameter faces -> List<Face>
     * Used for delegating detected faces
     * @param faceDetectListener {@link Function1<T>}
     */
    fun setFaceDetectionListener(faceDetectListener: (faces: List<Face>) -> Unit)
}
