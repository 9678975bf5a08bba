/*
 * Drives the animation screen's setup once the supplied lifecycle reaches ON_CREATE. It first
 * prepares the view. If the router has no steps, it fetches the first settings, saves them,
 * applies the customization and builds the steps; otherwise it goes straight on. Fonts are then
 * downloaded, and if a user email is known, the user lookup can update the steps for
 * re-authentication. The last step, like the error path, runs through the shared delayer. In every
 * successful path, the view is told to move on.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.Delayer
import com.velvefen.passbase_sdk.router.MappedSteps
import com.velvefen.passbase_sdk.ui.Customizer

class AnimationPresenter constructor(private val screenView: AnimationView) {

    /**
     * This must be assigned before init. If it is null, no observer is registered and setup never
     * starts.
     */
    var lifecycle: Lifecycle? = null
    private lateinit var context: Context
    private var delayer = Delayer(3000L)

    fun init(context: Context) {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                // The context is stored here, before getCustomization runs, so the lateinit is set
                // before any callback reads it.
                this@AnimationPresenter.context = context
                screenView.initScreen()
                screenView.setCustomization()
                getCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
    }

    private fun getCustomization() {

        // If steps are already present, the settings request is skipped and only the fonts are
        // downloaded.
        if (router.isStepsEmpty()) {
            API().getFirstSettings(API.ResponseLambda { response, isSuccessful, _ ->

                if (isSuccessful) {

                    LocalDB(context).saveFileForCustomization(response)
                    apiCustomization.setCustomizationData(response, context)
                    router.initSteps(Parse.getSteps(response))
                    Customizer.customizePassbaseButton()

                    downloadFonts { checkBioAuthFlow() }
                } else {
                    // On a failed request, the steps are reset to an empty MappedSteps before the
                    // error is routed.
                    router.initSteps(MappedSteps())
                    delayer.run { router.error(true, null) }
                }
            })
        } else {
            downloadFonts { checkBioAuthFlow() }
        }
    }

    private fun downloadFonts(onDownloaded: () -> Unit) {
        Customizer.downloadFonts(context, apiCustomization.fontAssets) {
            onDownloaded()
        }
    }

    private fun checkBioAuthFlow() {
        val email = apiData.userEmail
        // A null or empty email skips the user lookup.
        if (!email.isNullOrEmpty()) {
            API().getUser(email, API.ResponseLambda { response, isSuccessful, _ ->
                if (isSuccessful) {
                    val mappedSteps = Parse.getSteps(response)
                    val canBeAuthenticated = Parse.canBeAuthenticated(response)
                    router.updateStepsByReAuth(mappedSteps, canBeAuthenticated)
                }
                // This runs whether or not the lookup succeeded. A failed lookup leaves the steps
                // unchanged.
                goToNextView()
            })
        } else {
            goToNextView()
        }
    }
    private fun goToNextView() {
        delayer.run { screenView.goToNextView() }
    }
}
