/*
 * Drives the on-screen side of a manual document scan: it binds the layout's widgets, sends back,
 * torch and scan taps to the presenter, and starts the camera preview in document-scan mode. The
 * presenter then calls back in to show or enable the scan button, set the prompt text, swap the
 * torch icon, play a flip-card hint and open the confirm popup. Both `microblinkManualPresenter`
 * and `cameraService` are lateinit and set from outside, so they must be assigned before the first
 * tap or `startCameraPreview` call.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup.DocumentConfirmPopupView
import com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup.IDocumentConfirmPopupView
import com.velvefen.passbase_sdk.ui.custom_view.navigation.CustomizableButton
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraMode
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService

/**
 * The constructor is private, so instances come only from `create()`; the collaborators are then
 * assigned through their public lateinit properties.
 */
class MicroblinkManualView private constructor() : MicroblinkManualContract.IMicroblinkManualView {

    private lateinit var viewFinder: AutoFitSurfaceView
    private lateinit var btnBack: ImageView
    private lateinit var btnFlashLight: ImageView

    private lateinit var ivSide: ImageView
    private lateinit var tvActionMessage: TextView
    private lateinit var llScanButtonContainer: LinearLayout
    private lateinit var btnScan: Button

    private lateinit var viewDocFrame: View

    private lateinit var documentConfirmPopupView: IDocumentConfirmPopupView

    /**
     * The click lambdas read this only when tapped, so it may be set after `init`, but a tap
     * before it is set throws `UninitializedPropertyAccessException`.
     */
    lateinit var microblinkManualPresenter: MicroblinkManualContract.IMicroblinkManualPresenter
    lateinit var cameraService: ICameraService

    companion object {
        fun create(): MicroblinkManualView {
            return MicroblinkManualView()
        }
    }

    /**
     * `findViews` must run first because `setupListeners` attaches listeners to the fields it
     * assigns; the reverse order would throw on the uninitialized lateinit widgets.
     */
    override fun init(view: View) {
        findViews(view)
        setupListeners()
    }

    private fun findViews(view: View) {
        viewFinder = view.findViewById(R.id.microblink_manual_liveness_surface)
        btnBack = view.findViewById(R.id.microblink_manual_back_button)
        btnFlashLight = view.findViewById(R.id.microblink_manual_flash_button)

        ivSide = view.findViewById(R.id.microblink_manual_side_image)
        tvActionMessage = view.findViewById(R.id.microblink_manual_action_message)
        llScanButtonContainer = view.findViewById(R.id.microblink_manual_scan_container)
        // The lookup is typed as `CustomizableButton` but stored in a `Button` field, which
        // compiles only because it is a `Button` subtype.
        btnScan = view.findViewById<CustomizableButton>(R.id.microblink_manual_scan_button)

        viewDocFrame = view.findViewById(R.id.microblink_manual_doc_frame_view)
        documentConfirmPopupView = view.findViewById<DocumentConfirmPopupView>(R.id.passbase_microbl_document_confirm)
        documentConfirmPopupView.hide(true)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { microblinkManualPresenter.back() }
        btnFlashLight.setOnClickListener { microblinkManualPresenter.torch() }
        btnScan.setOnClickListener { microblinkManualPresenter.capture() }
    }

    override fun startCameraPreview() {
        // The completion callback only logs; any follow-up such as enabling scanning is left to
        // the presenter.
        cameraService.init(CameraMode.DOCUMENT_SCAN, viewFinder) {
            Log.d(javaClass.simpleName, "Camera initialized")
        }
    }

    override fun showScanButton(show: Boolean) {
        // `GONE` also removes the container from layout, so the surrounding views reflow, unlike
        // `INVISIBLE`.
        llScanButtonContainer.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun enableScanButton(enabled: Boolean) {
        btnScan.isEnabled = enabled
    }

    override fun setActionMessage(message: String) {
        tvActionMessage.text = message
    }

    /**
     * Timeline: the front image fades in over 0–500 ms while it rotates to 180° over 0–1000 ms.
     * The symmetric interpolator puts it at 90°, edge-on, at 500 ms, when the posted swap shows
     * the back image. The fade-out then runs from 1500 to 2500 ms.
     */
    override fun showBackSideAnimation() {
        ivSide.alpha = 0f
        ivSide.setImageResource(R.drawable.aic_mb_card_front)
        // The swap is posted to the calling thread's looper and is not tied to the animators, so
        // it still fires after 500 ms even if they are cancelled.
        Handler().postDelayed(
            { ivSide.setImageResource(R.drawable.aic_mb_card_back) },
            500
        )

        val rotateAnimation: ObjectAnimator =
            ObjectAnimator.ofFloat(ivSide, "rotationY", 0.0f, 180f)
        rotateAnimation.duration = 1000
        rotateAnimation.interpolator = AccelerateDecelerateInterpolator()
        rotateAnimation.start()

        // Fade animation
        ObjectAnimator.ofFloat(ivSide, "alpha", 0f, 1f).apply {
            duration = 500
            interpolator = AccelerateDecelerateInterpolator()
        }.start()
        ObjectAnimator.ofFloat(ivSide, "alpha", 1f, 0f).apply {
            duration = 1000
            startDelay = 1500
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Clearing the drawable and alpha leaves the view blank, so the next call
                    // starts again from the front image at alpha 0.
                    ivSide.setImageDrawable(null)
                    ivSide.alpha = 0f
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}

            })
        }.start()
    }

    override fun showTorchButton(torchEnabled: Boolean) {
        btnFlashLight.setImageResource(if (torchEnabled) R.drawable.ic_mb_flash_on else R.drawable.ic_mb_flash_off)
    }

    override fun showConfirmDialog(document: Document, image: Bitmap?): DocumentConfirmPopupView.DialogCallback {
        // The returned callbacks object belongs to the popup, so the caller hooks its confirm or
        // retake handling to it rather than to this view.
        documentConfirmPopupView.show(document, image)
        return documentConfirmPopupView.callbacks
    }

}
