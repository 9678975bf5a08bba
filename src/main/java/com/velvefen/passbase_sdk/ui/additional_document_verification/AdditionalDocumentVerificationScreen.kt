/*
 * Activity for one additional document step. It reads a string array from its intent, takes the
 * first element as a document id and looks that id up in documents. On a match it fills the
 * toolbar, animation, texts and action button. The presenter's ON_CREATE callback calls
 * setProgressValue, initScreen and setCustomization, in that order. Tapping the action removes the
 * stored resource for the id and opens a scanner: Microbl when available, otherwise the manual
 * activity. If the id is missing or unknown, the screen logs it, closes and advances the router.
 */
package com.velvefen.passbase_sdk.ui.additional_document_verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.microblink.Microbl
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualActivity
import com.velvefen.passbase_sdk.utils.lottie_manager.ILottieManager

internal class AdditionalDocumentVerificationScreen : BaseActivity(),
    AdditionalDocumentVerificationView {

    companion object {

        /**
         * Key of the string array extra; only its element at index 0 is ever read.
         */
        private const val INTENT_KEY_ADDRESS_DOC = "INTENT_KEY_ADDRESS_DOC"

        const val TAG_PASSPORT = "passport_scan"

        const val TAG_NATIONAL_ID = "national_id_card_scan"

        const val TAG_DRIVER_LICENSE = "drivers_license_scan"

        const val TAG_ADDRESS = "address_verification"

        const val TAG_INSURANCE_CARD = "insurance_card_scan"

        const val TAG_INSURANCE_CARD_US = "insurance_card_us_scan"

        const val TAG_COVID_CARD = "covid_vaccination_card"

        /**
         * If context is null, the safe call starts nothing.
         */
        fun start(context: Context?, intentValue: Array<String>) {
            val intent = Intent(context, AdditionalDocumentVerificationScreen::class.java)
            intent.putExtra(INTENT_KEY_ADDRESS_DOC, intentValue)
            context?.startActivity(intent)
        }
    }

    private lateinit var presenter: AdditionalDocumentVerificationPresenter

    /**
     * Lazy, so graph is first read when initScreen or another caller uses the manager.
     */
    private val lottieManager: ILottieManager by lazy { graph.lottieManager }

    override fun getLayRes(): Int = R.layout.activity_scan_front_document_passbase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must get the lifecycle before init, because init registers the observer
        // that later calls initScreen and the other view methods.
        presenter = AdditionalDocumentVerificationPresenter(this)
        presenter.apply {
            lifecycle = this@AdditionalDocumentVerificationScreen.lifecycle
            init()
        }
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        // Always logs under TAG_ADDRESS, whatever the document; the second argument is the first
        // array element, or null if the extra is absent or empty.
        APILog().logStartScreen(TAG_ADDRESS, intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.firstOrNull())
    }

    /**
     * All three failure branches act the same way: they log, finish this activity and call
     * router.nextStep, so the flow moves past this step instead of showing an empty screen.
     */
    override fun initScreen() {
        intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.let { docArray ->
            if (docArray.isNotEmpty() && !docArray[0].isNullOrEmpty()) {
                val docType = docArray[0] ?: ""
                // Matches on id; if ids repeat, the first entry wins.
                documents.firstOrNull { it.id == docType }?.let { selectedDoc ->
                    initToolbar()
                    lottieManager.setDocumentAnimation(
                        selectedDoc,
                        findViewById<LottieAnimationView>(R.id.passbase_scan_front_document_animation)
                    )
                    findViewById<ActionButton>(R.id.passbase_scan_front_document_action)
                        .setOnClick {
                            // Clears any resource already stored under this id before the scanner
                            // opens.
                            presenter.removeDocumentResource(docType)
                            goToMicroblink()
                        }
                    findViewById<TextView>(R.id.passbase_scan_front_document_text1).apply {
                        text = Translate.prepareDocumentName(context, selectedDoc.id, true)
                    }
                    findViewById<TextView>(R.id.passbase_scan_front_document_text2).apply {
                        text = Translate.turnDocumentName(context, selectedDoc.id, true)
                    }
                } ?: run {
                    APILog().addToFileLog("AdditionalDocumentVerificationScreen initScreen doc not found - $docType")
                    finish()
                    router.nextStep()
                }
            } else {
                APILog().addToFileLog("AdditionalDocumentVerificationScreen initScreen docArray is Empy or Null - $docArray")
                finish()
                router.nextStep()
            }
        } ?: run {
            APILog().addToFileLog("AdditionalDocumentVerificationScreen initScreen docArray is Empy or Null - null")
            finish()
            router.nextStep()
        }
    }

    private fun initToolbar() {
        findViewById<PBToolbarView>(R.id.passbase_scan_front_document_toolbar)
            .showBackButton(router.backButtonRequired())
        findViewById<PBToolbarView>(R.id.passbase_scan_front_document_toolbar)
            .setCloseButtonListener {
                presenter.finish()
            }
        findViewById<PBToolbarView>(R.id.passbase_scan_front_document_toolbar)
            .setBackButtonListener {
                // Routes through onBackPressed so the router's gate and back step apply here as
                // well.
                onBackPressed()
            }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        findViewById<ProgressBar>(R.id.passbase_scan_front_document_progress).apply {
            // Both bounds may be null; they are passed to the setNewProgress extension unchanged.
            setNewProgress(fromProgress, toProgress)
        }
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_scan_front_document_toolbar)
            .setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)
        findViewById<PBToolbarView>(R.id.passbase_scan_front_document_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
        // Plays the router's entry animation on the layout's parent view.
        router.showAnimationAfterStartAnimation(
            this,
            R.id.passbase_scan_front_document_parent
        )
    }

    private fun goToMicroblink() {
        // Called only from the action button, which initScreen wires only when element 0 is
        // non-empty, so index 0 exists here.
        val docType: String? = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.get(0)
        if (Microbl.isAvailable(this))
            Microbl.start(this, docType, false)
        else
            MicroblinkManualActivity.start(this, docType)
    }

    override fun onBackPressed() {
        // When tryOnBackPressed is false, back does nothing. When it is true, the router steps
        // back first, then the activity closes with the reverse slide animation.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
