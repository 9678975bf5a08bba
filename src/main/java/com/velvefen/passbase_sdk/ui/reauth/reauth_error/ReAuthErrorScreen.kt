/*
 * Shows the re-auth error screen as an activity. onCreate gives its lifecycle to a presenter,
 * which calls initScreen and setCustomization back on ON_CREATE to wire the buttons, logo and
 * title. Both the action button and back navigation step the router back and finish with
 * RESULT_OK. The toolbar close button instead asks the router for close confirmation. Callers
 * launch the screen for a result through the companion start function.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class ReAuthErrorScreen : BaseActivity(), ReAuthErrorView {
    private lateinit var presenter: ReAuthErrorPresenter

    override fun getLayRes(): Int = R.layout.activity_re_auth_error_passbase

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        // nothing to do
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ReAuthErrorPresenter(this)
        // This must be assigned before init(), which registers its observer on this lifecycle.
        presenter.lifecycle = lifecycle
        presenter.init()

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun initScreen() {
        findViewById<ActionButton>(R.id.passbase_reauth_error_action).setOnClick {
            this.setResult(RESULT_OK)
            // The action button goes through onBackPressed, so it also steps the router back
            // before the activity finishes.
            onBackPressed()
        }
        findViewById<PBToolbarView>(R.id.passbase_reauth_error_toolbar)
            .setCloseButtonListener { router.closeConfirmation() }

    }

    override fun setCustomization() {
        Customizer.setCustomize(this)

        // Set brand icon
        findViewById<PBToolbarView>(R.id.passbase_reauth_error_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager,
        )

        // Change title visibility depending on the white label
        findViewById<PBToolbarView>(R.id.passbase_reauth_error_toolbar).showTitle(!apiCustomization.whiteLabeling)
    }


    override fun onBackPressed() {
        // The router steps back before super finishes the activity, and every back press,
        // including the system back key, returns RESULT_OK.
        router.backStep()
        setResult(RESULT_OK)
        super.onBackPressed()

        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    companion object {
        internal const val TAG = "re_auth_error"

        fun start(activity: Activity) {
            val intent = Intent(activity, ReAuthErrorScreen::class.java)
            // Request code 1010 identifies this screen's result in the caller's onActivityResult.
            activity.startActivityForResult(intent, 1010)
        }
    }

}
