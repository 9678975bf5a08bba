/*
 * Maps presenter navigation requests onto the assigned activity and the shared router; nextScreen
 * finishes this screen before asking the router for the next step.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.data.router

/**
 * Instances are built only through create().
 */
class MicroblinkManualNavigator private constructor() : MicroblinkManualContract.IMicroblinkManualNavigator {

    companion object {
        fun create(): MicroblinkManualNavigator {
            return MicroblinkManualNavigator()
        }
    }

    override lateinit var activity: AppCompatActivity

    override fun showUploadAnimation() {
        router.showUploadScreen(activity)
    }

    override fun nextScreen() {
        activity.finish()
        router.nextStep()
    }

    override fun closeScreen() {
        activity.finish()
    }
}
