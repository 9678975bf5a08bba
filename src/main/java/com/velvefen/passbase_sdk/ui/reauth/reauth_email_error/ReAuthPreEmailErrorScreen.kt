/*
 * Shows a screen that names the stored email address and lets the user confirm it, enter another
 * one, or close the flow. Confirming finishes with RESULT_OK. The other button opens the email
 * entry screen for result with request code 1010, and when that screen returns RESULT_OK, this one
 * also finishes with RESULT_OK, passing the outcome to the activity that started it. onCreate
 * wires the presenter to this lifecycle, so initScreen() and setCustomization() run on ON_CREATE.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email_error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.reauth.reauth_email.ReAuthEmailScreen

class ReAuthPreEmailErrorScreen : BaseActivity(), ReAuthPreEmailErrorView {

    private lateinit var presenter: ReAuthPreEmailErrorPresenter

    companion object {
        const val TAG = "re_auth_error_email"
        /**
         * Started for result with request code 1010, so the calling activity receives the result
         * this screen sets.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, ReAuthPreEmailErrorScreen::class.java), 1010)
        }
    }

    override fun getLayRes(): Int {
        return R.layout.activity_re_auth_error_email_passbase
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ReAuthPreEmailErrorPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {}

    override fun initScreen() {
        // Substitutes the stored address for the {email} placeholder; a null address becomes an
        // empty string, leaving a blank where the address would go.
        findViewById<TextView>(R.id.passbase_reauth_preemail_error_text1).text =
            getString(R.string.faceChallengeEmailTitle).replace(
                "{email}",
                apiData.userEmail.orEmpty()
            )
        findViewById<ActionButton>(R.id.passbase_reauth_preemail_error_action).setOnClick {
            setResult(Activity.RESULT_OK)
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
        // Uses the same request code 1010 that onActivityResult checks; an entry screen closed
        // with RESULT_CANCELED leaves this screen open.
        findViewById<Button>(R.id.passbase_reauth_preemail_error_no).setOnClick {
            startActivityForResult(
                Intent(this, ReAuthEmailScreen::class.java),
                1010
            )
        }
        // Closing goes through the router's closeConfirmation rather than finishing this activity
        // directly.
        findViewById<PBToolbarView>(R.id.passbase_reauth_preemail_error_toolbar).setCloseButtonListener {
            router.closeConfirmation()
        }
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_reauth_preemail_error_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager
        )
        findViewById<PBToolbarView>(R.id.passbase_reauth_preemail_error_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
    }

    /**
     * Back navigation steps the router back and reports RESULT_OK to the caller, the same result
     * the confirm button gives.
     */
    override fun onBackPressed() {
        router.backStep()
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for request 1010 closes this screen; any other result keeps it showing
        // so the user can choose again.
        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
