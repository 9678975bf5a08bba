/*
 * Reads the device language and night mode, loads the start-up settings, applies them to the
 * button, animations and router, and then styles each screen. getFirstSettings may deliver
 * settings twice: once from the local cache if it holds steps, and once from the network. firstUI
 * calls initSteps on the router only for the network result. Most state lives in shared globals
 * such as apiCustomization, globalTheme and router. Several screens use setCustomize and
 * customizeHeader. downloadFonts fills each FontAsset's typeface and signals once every font has
 * reported back.
 */
package com.velvefen.passbase_sdk.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.PassbaseButton
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.FontAsset
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reusable_resource.IdentityDocumentCheckScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import com.velvefen.passbase_sdk.utils.gif.GifImageView
import com.velvefen.passbase_sdk.utils.lottie_manager.ILottieManager
import java.io.File
import java.util.Locale
import okhttp3.MediaType

class Customizer {
    companion object {
        /**
         * True when the build fingerprint contains "generic".
         */
        val isEmu: Boolean = Build.FINGERPRINT.contains("generic")
        var isTestMode: Boolean = false
            set(value) {
                // On such a device test mode is forced on, whatever value is assigned.
                field = if (isEmu) true else value
            }

        private val remoteLocalizationManager: IRemoteLocalizationManager by lazy {
            graph.remoteLocalizationManager
        }

        private val lottieManager: ILottieManager by lazy {
            graph.lottieManager
        }
        /**
         * Stays null until getFirstSettings has a result: true after settings with steps, and
         * false after a network result without them.
         */
        var initialized: Boolean? = null

        fun firstUI(context: Context) {
            globalLanguage = Locale.getDefault().language
            Translate.setLocale(context, globalLanguage)

            // The night bit of uiMode decides the theme: DARK when it is UI_MODE_NIGHT_YES, and
            // WHITE otherwise.
            globalTheme = if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) Theme.DARK else Theme.WHITE

            // This block may run twice, once for cached data and once for the network response, so
            // the customization and button styling can be applied twice.
            getFirstSettings(context) { data, newUserFlowStarted, isFromLocalStorage  ->
                data?.let {
                    apiCustomization.setCustomizationData(it, context)
                    getRemoteLocalization(it)
                }

                customizeLottieAnimation()

                // A true flag gives the customized button, and a false flag gives the default one,
                // for example after a network response that had no steps.
                if (newUserFlowStarted) {
                    customizePassbaseButton()
                } else {
                    defaultPassbaseButton()
                }

                // Cached data only styles the UI, and the router is set up only from the network
                // result.
                if (isFromLocalStorage) return@getFirstSettings
                if (newUserFlowStarted) {
                    router.initSteps(Parse.getSteps(data))
                } else {
                    router.initSteps(null)
                }
            }
        }

        /**
         * Reads the localization sources from the same settings JSON and passes them to the remote
         * localization manager, which only logs once it finishes.
         */
        private fun getRemoteLocalization(json: String) {
            val remoteLocalizationSources = Parse.parseRemoteLocalizationSources(json)

            remoteLocalizationManager.init(
                remoteLocalizationSources,
                {
                    Log.d(this.javaClass.simpleName, "getRemoteLocalization() RESULT")
                }
            )
        }

        /**
         * Asks the local cache and the API in turn and reports through onResult as data,
         * newUserFlowStarted and isFromLocalStorage.
         */
        fun getFirstSettings(context: Context, onResult: (data: String?, newUserFlowStarted: Boolean, isFromLocalStorage: Boolean) -> Unit) {
            val localDB = LocalDB(context)

            localDB.readFileForCustomization { localData ->
                localData?.let {
                    // Cached data without steps is ignored, so nothing is reported for it.
                    if (Parse.getSteps(it) == null) return@let
                    onResult(localData, true, true)
                    initialized = true
                }
            }

            // The network request is always made, even when cached data was already reported.
            API().getFirstSettings(
                API.ResponseLambda { result, success, code ->
                    val steps = Parse.getSteps(result)
                    if (steps != null) {
                        localDB.saveFileForCustomization(result)
                        // Here `success` becomes the newUserFlowStarted flag, and only responses
                        // with steps are cached for the next start.
                        onResult(result, success, false)
                        initialized = true
                    } else {
                        // With no steps, null data is reported and nothing is cached.
                        onResult(null, false, false)
                        initialized = false
                    }
                })
        }

        /**
         * Hides the logo when whiteLabeling is set.
         */
        fun customizePassbaseButton() {
            PassbaseButton.onChangeLogoVisibility(!apiCustomization.whiteLabeling)
            // Starts from the default colours so that a missing buttonColor leaves the defaults in
            // place, not an older value.
            PassbaseButton.onChangeColor(PassbaseButton.COLOR_BG, PassbaseButton.COLOR_TXT)

            apiCustomization.buttonColor?.let {
                PassbaseButton.onChangeColor(it, Color.WHITE)
            }

            PassbaseButton.shouldShowButton()
        }

        /**
         * Writes the default fields directly and also sends the change calls, so the stored state
         * and any shown button both hold the defaults.
         */
        private fun defaultPassbaseButton() {
            PassbaseButton.colorBg = PassbaseButton.COLOR_BG
            PassbaseButton.colorTxt = PassbaseButton.COLOR_TXT
            PassbaseButton.logoVisible = true
            PassbaseButton.onChangeLogoVisibility(true)
            PassbaseButton.onChangeColor(PassbaseButton.COLOR_BG, PassbaseButton.COLOR_TXT)
            PassbaseButton.shouldShowButton()
        }

        fun customizeLottieAnimation() {
            apiCustomization.animationColor?.let {
                lottieManager.setColor(it)
            }
        }

        /**
         * Screens call this to style themselves; at present it only sets up the demo shortcuts.
         */
        fun setCustomize(activity: AppCompatActivity) {
            setDemoUIMode(activity)
        }

        fun customizeHeader(activity: AppCompatActivity, titleView: TextView, logoView: GifImageView) {
            val imageLoader = graph.imageLoader

            val urlLogo = apiCustomization.logoUrl

            // The URL check decides both whether the logo shows and which title string is used.
            if (imageLoader.isUrlValid(urlLogo)) logoView.visibility = View.VISIBLE else logoView.visibility = View.GONE

            titleView.text =
                if (imageLoader.isUrlValid(urlLogo))
                    activity.getString(R.string.securedBy)
                else activity.getString(R.string.title_by)

            // The loader's callback may come off the main thread, so view changes are posted to
            // the UI thread.
            imageLoader.loadImage(urlLogo) { imgElement: Pair<MediaType?, ByteArray>? ->
                activity.runOnUiThread {
                    // A failed load (null) hides the logo even after the URL check made it
                    // visible.
                    logoView.visibility = if (imgElement == null) View.GONE else View.VISIBLE
                    logoView.setImageElement(imgElement)
                }
            }
        }

        /**
         * Only in test mode, wires each known screen's main action button to advance the router,
         * so the flow can be walked through without real capture.
         */
        private fun setDemoUIMode(activity: AppCompatActivity) {
            if (!isTestMode) return
            var id: Int? = null
            if (activity is LivenessScreen) {
                id = R.id.passbase_take_selfie_video_action
            } else if (activity is IdentityDocumentScreen) {
                id = R.id.passbase_select_document_action
            } else if (activity is AdditionalDocumentVerificationScreen) {
                id = R.id.passbase_scan_front_document_action
            } else if (activity is UploadingScreen) {
                id = R.id.passbase_securely_data_transfer_action
            } else if (activity is FinishScreen) {
                // The finish screen gets no button and only a fixed access key.
                apiData.identityAccessKey = "demo_ui_key"
            } else if (activity is IdentityDocumentCheckScreen) {
                id = R.id.passbase_reusable_resource_action
            }
            // If the screen matches none of the cases, id stays null and nothing is wired.
            id?.let { button ->
                activity.findViewById<View>(button).setOnClick {
                    router.nextStep()
                }
            }
        }

        /**
         * Keeps font files directly inside baseDir.
         */
        private fun fontFile(baseDir: File, fontName: String, index: Int): File {
            val candidate = File(baseDir, fontName)
            // Canonical paths resolve ".." and links. For example, "Roboto" gives baseDir/Roboto,
            // while "../x" or "a/b" have another parent and fall back.
            return if (candidate.canonicalFile.parentFile == baseDir.canonicalFile) {
                candidate
            } else {
                File(baseDir, "downloadedFont_$index")
            }
        }

        /**
         * Downloads each font that has a URL into app storage and attaches a Typeface to its
         * FontAsset.
         */
        fun downloadFonts(
            context: Context,
            fontAssets: List<FontAsset>,
            onResult: () -> Unit
        ) {
            val size = fontAssets.size

            // An empty list finishes at once, so onResult is still called.
            if (size <= 0) {
                onResult()
                return
            }

            // Finishes once the callback of every font has fired, in whatever order they come
            var downloaded = 0
            // With 3 fonts, onResult runs on the third call, whichever font that is.
            val onDownloaded = { _: Int ->
                if (size == ++downloaded) onResult()
            }

            fontAssets.forEachIndexed { index, fontAsset ->
                val fontName = fontAsset.fontFamily ?: "downloadedFont_$index"
                val fontUrl = fontAsset.url

                // A missing fontFamily gets an index-based name, so unnamed fonts do not share a
                // file.
                val filePath = fontFile(context.filesDir, fontName, index)

                // The text "null" counts as no URL, just as a real null does.
                if (fontUrl != null && fontUrl != "null") {
                    val api = API()

                    api.getCustomFont(fontUrl, filePath) { file ->
                        file?.let {
                            // A failed download (null file) leaves typeface unchanged, but it
                            // still counts as done.
                            fontAsset.typeface = Typeface.createFromFile(it)
                        }

                        onDownloaded(index)
                    }
                } else {
                    onDownloaded(index)
                }
            }
        }
    }
}
