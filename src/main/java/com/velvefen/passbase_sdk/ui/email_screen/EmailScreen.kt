/*
 * Activity where the user enters an email. It builds an EmailPresenter, hands it the activity
 * lifecycle and calls init, and on ON_CREATE the presenter calls back setEmail, setProgressValue,
 * initScreen and setCustomization in that order. Input is submitted through the keyboard Done
 * action or the action button, and both reach goToNextScreen only when isValidEmail passes.
 * Toolbar close goes to presenter.finish, while back navigation needs the router's approval before
 * the activity is popped.
 */
package com.velvefen.passbase_sdk.ui.email_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.extension.isValidEmail
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class EmailScreen : BaseActivity(), EmailView {
    private lateinit var presenter: EmailPresenter

    override fun getLayRes() = R.layout.activity_enter_email_passbase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lifecycle is assigned before init because init registers its observer on it.
        presenter = EmailPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so coming back to this screen from another activity logs it
        // again.
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        initToolbar()

        val button = findViewById<ActionButton>(R.id.passbase_enter_email_action)
        val emailEdit = findViewById<EditText>(R.id.passbase_enter_email_email)

        // Done submits only a valid email, and the listener returns true in every case, so the
        // action is consumed even for an invalid email or a non-Done action.
        emailEdit.setOnEditorActionListener(TextView.OnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val email = emailEdit.text.toString()
                APILog().addToFileLog("EmailScreen on editText IME_ACTION_DONE isValidEmail:" + email.isValidEmail())
                if (email.isValidEmail()) {
                    presenter.goToNextScreen(email)
                }
            }
            true
        })

        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Re-checks the whole field on each change, so deleting a character from a valid
            // address can disable the button again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                button.setEnable(emailEdit.text.toString().isValidEmail())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        button.setOnClick {
            APILog().addToFileLog("EmailScreen click on continue")
            val email = emailEdit.text.toString()
            if (email.isValidEmail()) {
                presenter.goToNextScreen(email)
            }
        }

        // Tapping the background outside the field hides the soft keyboard.
        findViewById<View>(R.id.passbase_enter_email_parent).setOnClickListener {
            APILog().addToFileLog("EmailScreen click on email parent")
            emailEdit.hideKeyboard(this)
        }
    }

    /**
     * The back button is shown only when the router requires it. Close asks for confirmation
     * through presenter.finish. Back reuses onBackPressed, so both back paths share its router
     * check.
     */
    private fun initToolbar() {
        findViewById<PBToolbarView>(R.id.passbase_enter_email_toolbar).showBackButton(
            router.backButtonRequired()
        )
        findViewById<PBToolbarView>(R.id.passbase_enter_email_toolbar).setCloseButtonListener {
            APILog().addToFileLog("EmailScreen click on finish")
            presenter.finish()
        }
        findViewById<PBToolbarView>(R.id.passbase_enter_email_toolbar).setBackButtonListener {
            APILog().addToFileLog("EmailScreen click on back")
            onBackPressed()
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("EmailScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_enter_email_progress).setNewProgress(fromProgress, toProgress)
    }

    /**
     * Sets the button state directly because the text watcher is attached in initScreen, which the
     * presenter calls only after setEmail.
     */
    override fun setEmail(email: String) {
        findViewById<EditText>(R.id.passbase_enter_email_email).setText(email)
        findViewById<ActionButton>(R.id.passbase_enter_email_action).setEnable(email.isValidEmail())
    }

    override fun setCustomization() {
        APILog().addToFileLog("EmailScreen setCustomization")
        this.apply {
            Customizer.setCustomize(this)
            findViewById<PBToolbarView>(R.id.passbase_enter_email_toolbar).setupLogo(
                apiCustomization.logoUrl, graph.imageLoader,
                graph.resourceManager
            )
            findViewById<PBToolbarView>(R.id.passbase_enter_email_toolbar).showTitle(!apiCustomization.whiteLabeling)
            router.showAnimationAfterStartAnimation(this, R.id.passbase_enter_email_parent)
        }
    }

    override fun onBackPressed() {
        APILog().addToFileLog("EmailScreen onBackPressed called")
        // If the router refuses, the press is ignored and the activity stays. Otherwise the router
        // steps back first and the activity finishes with the reverse slide.
        if (router.getTryOnBackPressed()) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    companion object {
        const val TAG = "email"

        /**
         * A null context does nothing.
         */
        fun start(context: Context?) {
            context?.let {
                val intent = Intent(context, EmailScreen::class.java)
                context.startActivity(intent)
            }
        }
    }
}
