/*
 * This activity shows a lock animation while its presenter loads the settings and steps. The
 * activity passes its own lifecycle to the presenter before calling init, so the presenter's
 * ON_CREATE handler runs once the activity is created. That handler calls back into initScreen and
 * setCustomization, and at the end goToNextView hands control to the router.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.getCurrentThemeName
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity

class AnimationScreen : BaseActivity(), AnimationView {

    private lateinit var presenter: AnimationPresenter

    override fun getLayRes() = R.layout.activity_animation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        APILog().addToFileLog("AnimationScreen current theme is ${this.getCurrentThemeName()}")

        presenter = AnimationPresenter(this)
        // This must come before init, or the presenter registers no observer.
        presenter.lifecycle = this.lifecycle
        presenter.init(this)

        // Set transition animation
        overridePendingTransition(
                R.anim.slide_in,
                R.anim.slide_out
        )
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(AnimationScreen.TAG)
    }

    override fun initScreen() {
        findViewById<LottieAnimationView>(R.id.passbase_animation_screen_preview_animation)
                .setAnimation(R.raw.le_lock)
    }

    override fun setCustomization() {
        APILog().addToFileLog("AnimationScreen setCustomization")
        Customizer.setCustomize(this)
    }

    override fun goToNextView() {
        // Finish this screen after a short delay, then move to the next step
        delay(500) {
            finish()
        }
        // This is called without waiting for the delayed finish, so the next step is requested
        // while this screen is still open.
        router.nextStep()
    }

    /**
     * This is left empty because the screen shows no progress.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
    }

    companion object {
        /**
         * This is the name logStartScreen reports for this screen.
         */
        const val TAG = "animation"

        fun start(context: Context?) {
            // If the context is null, nothing is started.
            context?.startActivity(Intent(context, AnimationScreen::class.java))
        }
    }

}
