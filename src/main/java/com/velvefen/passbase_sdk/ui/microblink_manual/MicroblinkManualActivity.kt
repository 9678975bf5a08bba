/*
 * Hosts the manual document capture screen. It pulls its view, presenter, navigator, camera
 * service and permission manager from the shared graph. It hands the navigator this activity and
 * gives the presenter the document id from the launching intent, then lets the presenter start the
 * flow on a fresh creation. Permission results are forwarded to the permission manager, and the
 * camera, presenter and permission manager are released when the activity is destroyed.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.utils.permission_manager.IPermissionManager

class MicroblinkManualActivity : BaseActivity() {

    companion object {
        const val KEY_DOC_ID = "KEY_DOC_ID"
        /**
         * Launches the screen from another activity; a null docId is stored as a null extra and
         * later read back as null.
         */
        fun start(context: Activity, docId: String?) {
            val intent = Intent(context, MicroblinkManualActivity::class.java)
            intent.putExtra(KEY_DOC_ID, docId)
            context.startActivity(intent)
        }
    }

    private lateinit var microblinkManualView: MicroblinkManualContract.IMicroblinkManualView
    private lateinit var microblinkManualPresenter: MicroblinkManualContract.IMicroblinkManualPresenter
    private lateinit var microblinkManualNavigator: MicroblinkManualContract.IMicroblinkManualNavigator
    private lateinit var cameraService: ICameraService
    private lateinit var permissionManager: IPermissionManager

    override fun getLayRes(): Int = R.layout.activity_microblink_manual

    override fun initDependencies() {
        microblinkManualView = graph.microblinkManualView
        microblinkManualPresenter = graph.microblinkManualPresenter
        microblinkManualNavigator = graph.microblinkManualNavigator
        cameraService = graph.cameraService
        permissionManager = graph.permissionManager
        // Must be set before the presenter triggers any navigation, because the navigator's
        // activity is lateinit and would throw if read while unset.
        microblinkManualNavigator.activity = this
        // Null when the intent carries no document id.
        microblinkManualPresenter.setDocumentId(intent.getStringExtra(KEY_DOC_ID))
        permissionManager.init(this)
    }

    override fun initView(view: View) {
        microblinkManualView.init(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated, so the presenter is not
        // initialized a second time.
        if (savedInstanceState == null) {
            microblinkManualPresenter.initialization()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so the screen is logged again whenever it returns to the foreground.
        logStartScreen()
    }

    private fun logStartScreen() {
        val docID = intent.getStringExtra(KEY_DOC_ID)
        APILog().logStartScreen("Microbl", docID)
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionManager.release()
        microblinkManualPresenter.release()
        cameraService.release()
    }

    override fun onBackPressed() {
        APILog().addToFileLog("Microblink onBackPressed called")
        super.onBackPressed()
        // Called after super.onBackPressed so that the reverse slide applies to the closing
        // transition.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
