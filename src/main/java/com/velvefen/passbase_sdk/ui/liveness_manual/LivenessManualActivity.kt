/*
 * Hosts the manual liveness screen by taking its view, presenter, UI commander, navigator and
 * camera service from the shared graph and forwarding Android lifecycle events to them. The
 * navigator gets this activity and a callback that flips the back-press flag, so navigator
 * progress calls can block the back button. Start and stop pair commander activation with
 * presenter start and stop, and destroy releases the presenter and camera service. Back either
 * asks the router for close confirmation or finishes with a cancelled result.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService

internal class LivenessManualActivity : BaseActivity() {

    companion object {
        fun start(context: Activity) {
            context.apply {
                val intent = Intent(this, LivenessManualActivity::class.java)
                // The caller receives this screen's result in onActivityResult under request code
                // 1010, so any caller matching on the result must use the same value.
                startActivityForResult(intent, 1010)
            }
        }
    }

    /**
     * Written only by the callback registered in initDependencies; while false, onBackPressed
     * ignores back presses entirely.
     */
    private var canGoBack = true

    private lateinit var livenessManualView: ILivenessManualView
    private lateinit var livenessManualPresenter: ILivenessManualPresenter
    private lateinit var livenessManualUICommander: ILivenessManualUICommander
    private lateinit var livenessManualNavigator: ILivenessManualNavigator
    private lateinit var cameraService: ICameraService

    override fun getLayRes(): Int = R.layout.activity_liveness_manual

    override fun initDependencies() {
        livenessManualView = graph.livenessManualView
        livenessManualPresenter = graph.livenessManualPresenter
        livenessManualUICommander = graph.livenessManualUICommander
        livenessManualNavigator = graph.livenessManualNavigator
        cameraService = graph.cameraService
        // The navigator's dialog and close methods throw unless this activity is set first.
        livenessManualNavigator.activity = this
        // The navigator calls this with !show from showFullscreenProgress, so back is disabled
        // while the upload progress screen is visible.
        livenessManualNavigator.onEnableBackPress { canGoBack = it }
    }

    override fun initView(view: View) {
        livenessManualView.init(view)
        // The logo comes from the API customization, and the title is hidden when white labeling
        // is on.
        findViewById<PBToolbarView>(R.id.passbase_manual_liveness_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager
        )
        findViewById<PBToolbarView>(R.id.passbase_manual_liveness_toolbar).showTitle(!apiCustomization.whiteLabeling)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // Runs only on first creation; after recreation with saved state, reset and initialization
        // are skipped, so the graph-held commander and presenter are not restarted.
        if (savedInstanceState == null) {
            livenessManualUICommander.reset()
            livenessManualPresenter.initialization()
        }
    }

    override fun onStart() {
        super.onStart()
        // The commander is activated before the presenter starts, and onStop reverses this by
        // stopping the presenter first and deactivating the commander last.
        livenessManualUICommander.activate()
        livenessManualPresenter.onStart()
    }

    override fun onStop() {
        livenessManualPresenter.onStop()
        super.onStop()
        livenessManualUICommander.deactivate()
    }

    override fun onBackPressed() {
        if (!canGoBack) {
            return
        }

        // When the router reports the user can be authenticated, back shows a close confirmation
        // instead of leaving the screen.
        if (router.canBeAuthenticated) {
            router.closeConfirmation()
        } else {
            super.onBackPressed()
            // The cancelled result and reverse slide animation apply only on this leaving path.
            setResult(Activity.RESULT_CANCELED)
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter and camera service are released only here, so a stopped but live activity
        // keeps the camera service.
        livenessManualPresenter.release()
        cameraService.release()
    }
}
