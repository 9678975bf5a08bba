/*
 * Shows the closing screen of the flow, either the normal congratulations view or an extra-finish
 * variant chosen by the starting intent. FinishScreen.start puts the variant flag into an explicit
 * intent; onCreate reads it and gives its lifecycle to FinishPresenter, which calls the view
 * methods in order on ON_CREATE. The normal variant waits for a tap on the action, which ends the
 * flow through the router. The extra variant hides most views, plays a one-shot animation and ends
 * the flow by itself.
 */
package com.velvefen.passbase_sdk.ui.finish

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.utils.lottie_manager.ILottieManager
import com.velvefen.passbase_sdk.utils.lottie_manager.LottieItem

internal class FinishScreen : BaseActivity(), FinishView {

    private val ANIM_DELAY = 1000.toLong()
    /**
     * The texts start fading in at 1500 ms, which is 500 ms after the toolbar, action and progress
     * bar.
     */
    private val ANIM_TEXT_DELAY = ANIM_DELAY + 500
    private val ANIM_DURATION = 600.toLong()

    override fun getLayRes() = R.layout.activity_congrats_done

    private lateinit var presenter: FinishPresenter
    private var isExtraFinish = false

    /**
     * Resolved from the graph on first use, and only the normal variant uses it.
     */
    private val lottieManager: ILottieManager by lazy { graph.lottieManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before presenter.init, because the presenter captures the flag for its ON_CREATE
        // callback.
        isExtraFinish = intent.getBooleanExtra(INTENT_KEY_FINISH_EXTRA, false)

        presenter = FinishPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init(isExtraFinish)
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    override fun successFinish() {
        // Passes 3600 ms and the router finish to the delay extension, so the extra variant closes
        // without a tap.
        delay(3600.toLong()) { router.finish(null) }
    }

    override fun initScreen() {
        findViewById<View>(R.id.passbase_congrats_done_action).setOnClick {
            APILog().addToFileLog("FinishScreen click on congrats done action")
            presenter.goToNextScreen()
        }
    }

    override fun showExtraFinishView() {
        // These views become INVISIBLE rather than GONE, so the layout keeps its place. The later
        // alpha fades in showCommonView leave them hidden, because their visibility is not
        // changed.
        findViewById<View>(R.id.passbase_congrats_done_text2).visibility = View.INVISIBLE
        findViewById<PBToolbarView>(R.id.passbase_congrats_done_toolbar).visibility =
            View.INVISIBLE
        findViewById<View>(R.id.passbase_congrats_done_action).visibility = View.INVISIBLE
        findViewById<View>(R.id.passbase_congrats_done_progress).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.passbase_congrats_done_text1).apply {
            gravity = Gravity.CENTER
            setText(R.string.loggedIn)
        }
        findViewById<LottieAnimationView>(R.id.passbase_congrats_done_animation).apply {
            setAnimation(R.raw.le_verified_liveness)
            playAnimation()
            repeatCount = 0
        }
    }

    override fun showCommonView() {
        // The extra finish keeps the animation its own view has just set.
        if (!isExtraFinish) lottieManager.setScreenAnimation(
            LottieItem.SCREEN_FINISH,
            findViewById<LottieAnimationView>(R.id.passbase_congrats_done_animation)
        )
        // The animation starts 300 px below its place and slides up over 1000 ms after a 1000 ms
        // delay, so it settles at 2000 ms.
        findViewById<LottieAnimationView>(R.id.passbase_congrats_done_animation).apply {
            translationY = 300.toFloat()
            animate().setDuration(1000.toLong())
                .translationY(0.toFloat())
                .setStartDelay(ANIM_DELAY).start()
        }
        showView(R.id.passbase_congrats_done_toolbar, delay = ANIM_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_text1, delay = ANIM_TEXT_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_text2, delay = ANIM_TEXT_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_action, delay = ANIM_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_progress, delay = ANIM_DELAY, ANIM_DURATION)
    }

    /**
     * Sets alpha to 0 at once and then fades it to 1, starting after delay ms and lasting
     * animDuration ms. For example, text1 fades in from 1500 ms to 2100 ms.
     */
    private fun showView(
        id: Int, delay: Long = 3600,
        animDuration: Long
    ) {
        findViewById<View>(id).apply {
            alpha = 0.0f
            animate().setDuration(animDuration).alpha(1.0f).setStartDelay(delay).start()
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("FinishScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_congrats_done_progress)
            .setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("FinishScreen setCustomization")
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_congrats_done_toolbar)
            .setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)
        // The title is shown only when white labeling is off.
        findViewById<PBToolbarView>(R.id.passbase_congrats_done_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
        // The extra variant asks for a fade transition instead of the default one.
        if(isExtraFinish)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onBackPressed() {
        // Back is consumed without calling super, so the screen is left only through the action or
        // through successFinish.
        APILog().addToFileLog("FinishScreen onBackPressed called")
    }

    companion object {
        const val TAG = "finish"
        private const val INTENT_KEY_FINISH_EXTRA = "INTENT_KEY_FINISH_EXTRA"

        fun start(context: Context?, isExtraFinish: Boolean) {
            // A null context starts nothing.
            context?.let {
                val intent = Intent(context, FinishScreen::class.java)
                intent.putExtra(
                    INTENT_KEY_FINISH_EXTRA,
                    isExtraFinish
                )
                context.startActivity(intent)
            }
        }
    }
}
