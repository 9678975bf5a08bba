/*
 * Shows an email entry screen. The Done key and the action button store a valid address in the
 * shared apiData and close the screen with RESULT_OK, while back navigation steps the router back
 * and closes with RESULT_CANCELED. onCreate builds the presenter, hands it this activity's
 * lifecycle and calls init(), so the presenter's observer calls initScreen() and then
 * setCustomization() on ON_CREATE. The action button is enabled only while the typed text passes
 * isValidEmail, and setData() checks the address again before storing it.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.extension.isValidEmail
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class ReAuthEmailScreen : BaseActivity(), ReAuthEmailView {

    private lateinit var presenter: ReAuthEmailPresenter

    companion object {
        const val TAG = "re_auth_email"
        /**
         * Does nothing when context is null, and starts the screen with plain startActivity, so
         * the result it sets reaches no caller on this path.
         */
        fun start(context: Context?) {
            context?.run {
                startActivity(Intent(this, ReAuthEmailScreen::class.java))
            }
        }
    }

    override fun getLayRes(): Int {
        return R.layout.activity_re_auth_email_passbase
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ReAuthEmailPresenter(this)
        // The lifecycle has to be assigned before init(); otherwise the presenter adds no observer
        // and initScreen() never runs.
        presenter.lifecycle = lifecycle
        presenter.init()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * Ignores both progress values.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {}

    override fun initScreen() {
        val action = findViewById<ActionButton>(R.id.passbase_include_email_action)
        val email = findViewById<EditText>(R.id.passbase_include_email_email)
        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setData()
            }
            // Returns true for every editor action, so the keyboard's default handling never runs;
            // only Done leads to setData().
            true
        }
        email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Rechecks the whole field on each change, so deleting a character can disable the
                // button again.
                action.setEnable(email.text.toString().isValidEmail())
            }
        })
        action.setOnClick {
            setData()
        }

        findViewById<PBToolbarView>(R.id.passbase_include_email_toolbar).setBackButtonListener {
            onBackPressed()
        }
        // A tap on the parent view outside the input hides the soft keyboard.
        findViewById<View>(R.id.passbase_include_email_parent).setOnClickListener {
            email.hideKeyboard(this)
        }
    }

    /**
     * Fills the field and enables the action button only when the given address passes
     * isValidEmail.
     */
    override fun setEmail(email: String) {
        findViewById<EditText>(R.id.passbase_include_email_email).setText(email)
        findViewById<ActionButton>(R.id.passbase_include_email_action).setEnable(email.isValidEmail())
    }

    /**
     * Applies the shared customization, loads the logo into the toolbar, and hides the title when
     * white labeling is on.
     */
    override fun setCustomization() {
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_include_email_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager
        )
        findViewById<PBToolbarView>(R.id.passbase_include_email_toolbar).showTitle(!apiCustomization.whiteLabeling)
    }

    /**
     * The router steps back before the activity finishes, and RESULT_CANCELED tells a caller
     * started for result that apiData was not written on this path.
     */
    override fun onBackPressed() {
        router.backStep()
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    /**
     * Reads the field and does nothing unless the text is valid; on success the address is stored
     * in apiData before RESULT_OK is set and the activity finishes.
     */
    private fun setData() {
        val email = findViewById<EditText>(R.id.passbase_include_email_email).text.toString()
        if (email.isValidEmail()) {
            apiData.userEmail = email
            setResult(Activity.RESULT_OK)
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
