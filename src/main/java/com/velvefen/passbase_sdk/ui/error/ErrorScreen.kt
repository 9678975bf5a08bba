/*
 * Shows an error screen in one of three modes taken from the starting intent: default, liveness
 * failure or authentication failure. The companion factories fill an explicit intent, and onCreate
 * reads it back and hands its lifecycle to ErrorPresenter, which calls initScreen and then
 * setCustomization on ON_CREATE. The finish flag decides whether leaving, by the action button or
 * by back, ends the flow through the router or only closes this activity.
 */
package com.velvefen.passbase_sdk.ui.error

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.isGone

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

internal class ErrorScreen : BaseActivity(), ErrorView {

    /**
     * Markers in the liveness subtitle that get swapped for HTML bold tags.
     */
    private val BOLD_TAG = Pair("<bold>", "</bold>")

    override fun getLayRes() = R.layout.activity_something_wrong_passbase
    private lateinit var presenter: ErrorPresenter
    private var isErrorLiveness: Boolean = false
    private var isErrorAuthentication: Boolean = false
    private var finishFlag: Boolean = false
    private var msg: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ON_CREATE reaches the presenter's observer after onCreate returns, so the intent flags
        // read below are set before initScreen runs.
        presenter = ErrorPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // A missing extra reads as false, so by default leaving only closes this activity.
        finishFlag = intent.getBooleanExtra(INTENT_KEY_ERROR_IS_FINISH, false)
        msg = intent.getStringExtra(INTENT_KEY_ERROR_MGS)
        isErrorLiveness = intent.getBooleanExtra(TAG_LIVENESS, false)
        isErrorAuthentication = intent.getBooleanExtra(TAG_AUTHENTICATION, false)
    }

    override fun onStart() {
        super.onStart()
        logScreenStart()
    }

    private fun logScreenStart() {
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        showLivenessError()
        val actionButton = findViewById<ActionButton>(R.id.passbase_something_wrong_action)
        if (finishFlag) actionButton.setText(R.string.close)
        actionButton.setOnClick {
            APILog().addToFileLog("ErrorScreen click on something went wrong action")
            APILog().addToFileLog("ErrorScreen isFinish $finishFlag")
            // router.finish(false) ends the flow, while finish() only pops this activity and
            // returns to the one below.
            if (finishFlag) {
                router.finish(false)
            } else {
                finish()
            }
        }
    }

    /**
     * The two flags are checked separately. If both were set, the authentication title wins
     * because it is applied last. For example, "<bold>A</bold> · x · y" becomes "<b>A</b> <br>· x
     * <br>· y", so each dot item starts a new line.
     */
    private fun showLivenessError() {
        if (isErrorLiveness) {
            val title = findViewById<TextView>(R.id.passbase_something_wrong_text1)
            title.setText(R.string.livenessFailedTitle)
            title.gravity = Gravity.START
            val subtitle = findViewById<TextView>(R.id.passbase_something_wrong_text2)
            val text = getString(R.string.livenessFailedSubtitle)
                .replace(BOLD_TAG.first, "<b>").replace(BOLD_TAG.second, "</b>")
                .replace("·", "<br>·")
            subtitle.text = HtmlCompat.fromHtml(
                text,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            subtitle.visibility = View.VISIBLE
        }
        if (isErrorAuthentication) {
            val title = findViewById<TextView>(R.id.passbase_something_wrong_text1)
            title.setText(R.string.faceChallengeRetryFailedTitle)
            title.gravity = Gravity.CENTER
            findViewById<TextView>(R.id.passbase_something_wrong_text2).apply { isGone = true }
            findViewById<View>(R.id.passbase_something_wrong_action)
                .apply { isGone = true }
            // With the action hidden, the screen ends the flow through the router after 3000 ms,
            // whatever the finish flag says.
            Handler().postDelayed(
                { router.finish(false) },
                3000.toLong()
            )
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
    }

    override fun setCustomization() {
        APILog().addToFileLog("ErrorScreen setCustomization")
        Customizer.setCustomize(this)
        // The title is shown only when white labeling is off.
        findViewById<PBToolbarView>(R.id.passbase_something_wrong_toolbar)
            .setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)
        findViewById<PBToolbarView>(R.id.passbase_something_wrong_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("ErrorScreen onBackPressed called")
        // In finish mode, back ends the flow instead of returning to the previous screen.
        if (finishFlag) router.finish(false)
        else super.onBackPressed()
    }

    companion object {
        /**
         * This is the name used in the start log; TAG_LIVENESS and TAG_AUTHENTICATION also serve
         * as intent extra keys for the two modes.
         */
        const val TAG = "error"
        const val TAG_LIVENESS = "error_liveness"
        const val TAG_AUTHENTICATION = "error_authentication"
        private const val INTENT_KEY_ERROR_IS_FINISH = "INTENT_KEY_ERROR_IS_FINISH"
        private const val INTENT_KEY_ERROR_MGS = "INTENT_KEY_ERROR_MGS"

        /**
         * Call if need show default error
         * @param context is activity from which you call this method
         * @param isFinish false - just finish activity
         *                 true  - finish through the router
         */
        fun showDefaultError(context: Context?, isFinish: Boolean?, msg: String?) {
            // No mode flag is set, so showLivenessError leaves the layout's texts as they are.
            val intent = Intent(context, ErrorScreen::class.java)
            intent.putExtra(
                INTENT_KEY_ERROR_IS_FINISH,
                isFinish
            )
            intent.putExtra(
                INTENT_KEY_ERROR_MGS,
                msg
            )

            context?.startActivity(intent)
        }

        /**
         * Sets the liveness flag, which swaps in the liveness title and the dot-item subtitle.
         */
        fun showLivenessError(context: Context?, isFinish: Boolean?) {
            val intent = Intent(context, ErrorScreen::class.java)
            intent.putExtra(
                INTENT_KEY_ERROR_IS_FINISH,
                isFinish
            )
            intent.putExtra(
                TAG_LIVENESS,
                true
            )

            context?.startActivity(intent)
        }

        /**
         * Sets the authentication flag, which hides the controls and closes the flow through the
         * router on its own.
         */
        fun showAuthenticationError(context: Context?, isFinish: Boolean?) {
            val intent = Intent(context, ErrorScreen::class.java)
            intent.putExtra(
                INTENT_KEY_ERROR_IS_FINISH,
                isFinish
            )
            intent.putExtra(
                TAG_AUTHENTICATION,
                true
            )

            context?.startActivity(intent)
        }
    }

}
