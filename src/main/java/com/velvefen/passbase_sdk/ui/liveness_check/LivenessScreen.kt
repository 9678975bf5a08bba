/*
 * Selfie-video intro step. initView sets up the toolbar and screen animation and wires the action
 * button, then applies customisation last. Each tap on the action checks the camera permission. If
 * it is granted, the camera screen (LivenessManualActivity) opens. If not, the system asks for it,
 * and onRequestPermissionsResult opens the camera screen only when the first result is a grant. A
 * denial leaves the user here to tap again.
 */
package com.velvefen.passbase_sdk.ui.liveness_check

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualActivity
import com.velvefen.passbase_sdk.utils.lottie_manager.LottieItem

/**
 * Intro of the selfie-video step; its action gets the camera permission and opens the camera
 * screen. The router closes it once the video is uploaded.
 */
internal class LivenessScreen : BaseActivity() {

    companion object {
        const val TAG = "liveness_check"

        private const val INTENT_KEY_RE_AUTH = "INTENT_KEY_RE_AUTH"

        /**
         * Lets onRequestPermissionsResult tell this screen's camera request apart from any other.
         */
        private const val REQUEST_CAMERA = 1011

        /**
         * The flag is stored as a boolean extra and defaults to false.
         */
        fun start(context: Context, isReAuth: Boolean = false) {
            context.startActivity(Intent(context, LivenessScreen::class.java).putExtra(INTENT_KEY_RE_AUTH, isReAuth))
        }
    }

    override fun getLayRes(): Int = R.layout.activity_liveness_passbase

    /**
     * Views are found through the activity rather than the given root view.
     */
    override fun initView(view: View) {
        findViewById<PBToolbarView>(R.id.passbase_liveness_toolbar).apply {
            setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)
            showTitle(!apiCustomization.whiteLabeling)
            // The back arrow shows only when the router reports a previous step.
            showBackButton(router.backButtonRequired())
            setBackButtonListener { onBackPressed() }
            setCloseButtonListener { router.closeConfirmation() }
        }
        graph.lottieManager.setScreenAnimation(
            LottieItem.SCREEN_LIVENESS,
            findViewById<LottieAnimationView>(R.id.passbase_liveness_animation)
        )
        findViewById<ActionButton>(R.id.passbase_take_selfie_video_action).setOnClick { takeSelfieVideo() }
        // After the own listener, so test mode can replace it.
        Customizer.setCustomize(this)
    }

    override fun onStart() {
        super.onStart()
        APILog().logStartScreen(TAG)
    }

    private fun takeSelfieVideo() {
        // Permission is checked on every tap, so a grant or revocation made in system settings is
        // picked up.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            LivenessManualActivity.start(this)
        } else {
            // Asynchronous: the outcome arrives in onRequestPermissionsResult under
            // REQUEST_CAMERA.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result array, as from a cancelled dialog, as not granted.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            LivenessManualActivity.start(this)
        }
    }

    override fun onBackPressed() {
        // Back is ignored unless the router allows it; the router steps back before the activity
        // finishes, and the slide animation is reversed.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
