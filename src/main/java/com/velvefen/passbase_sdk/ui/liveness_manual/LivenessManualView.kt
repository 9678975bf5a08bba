/*
 * Wires the manual liveness screen's toolbar, camera surface and face overlay, and sizes the
 * overlay to the camera's recording frame before handing it to the presenter. Instances come only
 * from create(). The caller must assign livenessManualPresenter and cameraService before calling
 * init(view), because init finds the views and then reads both fields while setting up the
 * overlay. After that, startCameraPreview starts the camera on the surface, and drawDetectedFace
 * passes each batch of detected faces to the overlay.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.util.Log
import android.view.View

import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.IPBToolbarView
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraMode
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.VideoQuality
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FaceDetectView
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect

class LivenessManualView private constructor() : LivenessManualContract.ILivenessManualView {

    private lateinit var toolbarView: IPBToolbarView
    private lateinit var surfaceView: AutoFitSurfaceView
    private lateinit var faceDetectView: IFaceDetect.IFaceDetectView
    lateinit var livenessManualPresenter: LivenessManualContract.ILivenessManualPresenter
    lateinit var cameraService: ICameraService


    override fun init(view: View) {
        findViews(view)
        setupListeners()
    }

    private fun findViews(view: View) {
        toolbarView = view.findViewById<PBToolbarView>(R.id.passbase_manual_liveness_toolbar)
        surfaceView = view.findViewById(R.id.passbase_manual_liveness_surface)
        faceDetectView = view.findViewById<FaceDetectView>(R.id.passbase_manual_liveness_face_detect_view)
        // The overlay is set up before initUI and setupListeners, and it is already handed to the
        // presenter by the time init returns.
        setupFaceDetectView()
        initUI()
    }

    private fun setupFaceDetectView() {
        val camCoderProfile = cameraService.getCamCoderProfile()
        // The record size is fetched and non-null-asserted in both quality modes, so a null size
        // for LIVENESS throws here even when 720p uses the profile instead.
        val recordSize = cameraService.getRecordSize(CameraMode.LIVENESS)!!
        faceDetectView.initPreview(
            when (CameraService.videoQuality) {
                VideoQuality.CAMCODER_720P -> camCoderProfile.videoFrameWidth
                VideoQuality.QUALITY_480P -> recordSize.width
            }, when (CameraService.videoQuality) {
                VideoQuality.CAMCODER_720P -> camCoderProfile.videoFrameHeight
                VideoQuality.QUALITY_480P -> recordSize.height
            }
        )
        livenessManualPresenter.delegateFaceDetectView(faceDetectView)
    }

    private fun initUI() {
        // Exactly one navigation button is visible: close when the router can authenticate, back
        // otherwise.
        val authenticated = router.canBeAuthenticated
        toolbarView.showCloseButton(authenticated)
        toolbarView.showBackButton(!authenticated)
    }

    override fun drawDetectedFace(faces: List<Face>) {
        faceDetectView.setRuntimeData(faces)
    }

    private fun setupListeners() {
        toolbarView.setBackButtonListener { livenessManualPresenter.back() }
        // Close goes to the router's confirmation, not through the presenter.
        toolbarView.setCloseButtonListener { router.closeConfirmation() }
    }

    override fun startCameraPreview() {
        // The completion callback only logs.
        cameraService.init(CameraMode.LIVENESS, surfaceView) {
            Log.d(this::class.java.simpleName, "Camera initialized")
        }
    }

    companion object {
        fun create() = LivenessManualView()
    }
}
