/*
 * Shows a screen that asks whether to leave the current flow. onCreate runs the BaseActivity
 * setup, then creates the presenter, gives it this activity's lifecycle and calls init. On
 * ON_CREATE the presenter calls initScreen and setCustomization, which wire up the two buttons and
 * the toolbar. The positive button finishes this activity and asks the router to finish the flow.
 * The negative button and back both set RESULT_OK and go back, so a caller using a request code
 * sees the same result for either.
 */
package com.velvefen.passbase_sdk.ui.close_confirmation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class CloseConfirmationScreen : BaseActivity(), CloseConfirmationView {

    companion object{
        const val TAG = "close_confirmation"

        fun start(context: Context?){
            context?.startActivity(Intent(context, CloseConfirmationScreen::class.java))
        }

        fun start(context: Activity?, requestCode: Int?){
            // A null requestCode falls back to 0, which is still non-negative, so a result is
            // still delivered.
            context?.startActivityForResult(Intent(context, CloseConfirmationScreen::class.java), requestCode ?: 0)
        }
    }

    override fun getLayRes(): Int = R.layout.activity_close_confirmation

    private lateinit var presenter: CloseConfirmationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CloseConfirmationPresenter(this)
        // Must be set before init, because init registers its observer only when lifecycle is
        // non-null.
        presenter.lifecycle = lifecycle
        presenter.init()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen(){
        APILog().logStartScreen(TAG)
    }

    override fun finishFlow() {
        APILog().addToFileLog("CloseConfirmationScreen finishFlow")
        finish()
        router.finish(true)
    }

    override fun finishScreen() {
        onBackPressed()
    }

    override fun initScreen() {
        findViewById<View>(R.id.passbase_close_confirmation_action).setOnClick {
            APILog().addToFileLog("CloseConfirmationScreen click on close confirmation positive")
            presenter.finishFlow()
        }

        findViewById<View>(R.id.passbase_close_confirmation_no).setOnClick {
            // onBackPressed, reached through finishScreen, sets the same result again, so this
            // call is redundant but harmless.
            setResult()
            APILog().addToFileLog("CloseConfirmationScreen click on close confirmation negative")
            presenter.finishScreen()
        }
    }

    override fun setCustomization() {
        APILog().addToFileLog("CloseConfirmationScreen setCustomization")
        Customizer.setCustomize(this)

        findViewById<PBToolbarView>(R.id.passbase_close_confirmation_toolbar)
            .setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)

        // The title is hidden when whiteLabeling is true.
        findViewById<PBToolbarView>(R.id.passbase_close_confirmation_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("CloseConfirmationScreen onBackPressed called")
        // Set before super finishes the activity, since finish hands the caller the result set by
        // then.
        setResult()
        super.onBackPressed()
        // Called after super has started finishing, so it replaces the default exit animation with
        // the slide-back pair.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    private fun setResult(){
        setResult(Activity.RESULT_OK)
    }

    /**
     * The body is empty, so progress values passed here have no effect.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {}
}
