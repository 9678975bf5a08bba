/*
 * Runs the screen that uploads the collected verification data. It lists one hint row for each
 * collected item and shows a tooltip beside a row when its icon is tapped; touches elsewhere hide
 * the tooltip. Upload and close taps go to UploadingPresenter, which is built in onCreate with the
 * activity's lifecycle. The presenter then calls back through UploadingView to move the progress
 * bar and to show or hide the upload overlay. The canGoBack flag links showUploading and
 * onBackPressed, so back navigation is blocked while the overlay is shown.
 */
package com.velvefen.passbase_sdk.ui.uploading

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.document_hint_view.DocumentHintItemView
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class UploadingScreen : BaseActivity(), UploadingView {

    private lateinit var presenter: UploadingPresenter
    /**
     * False while the upload overlay is shown; onBackPressed does nothing until
     * showUploading(false) sets it back to true.
     */
    private var canGoBack = true
    override fun getLayRes(): Int = R.layout.activity_securely_data_transfer_passbase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter =
            UploadingPresenter(this, graph.documentValidator)
        presenter.lifecycle = lifecycle
        presenter.init()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        // Logs the screen under TAG each time the activity becomes visible, not only on first
        // creation.
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        initToolbarView()
        // A tap anywhere on the root view dismisses the tooltip.
        findViewById<View>(R.id.passbase_securely_data_transfer_parent).setOnClick(0L) {
            APILog().addToFileLog("UploadingScreen click on data transfer parent")
            hideHintView()
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_action).setOnClick {
            APILog().addToFileLog("UploadingScreen click on data transfer action")
            presenter.uploadData()

        }
        // Returning false leaves the touch unconsumed, so the scroll view still scrolls while any
        // touch hides the tooltip.
        findViewById<View>(R.id.passbase_upload_document_hint_scroll).setOnTouchListener { v, event ->
            hideHintView()
            false
        }
        findViewById<View>(R.id.passbase_upload_document_hint_layout).setOnClickListener {
            hideHintView()
        }
        initHintViewList()
        // The tooltip starts hidden and appears only after a hint icon is tapped.
        hideHintView()
    }

    private fun initToolbarView() {
        findViewById<PBToolbarView>(R.id.passbase_securely_data_transfer_toolbar).setCloseButtonListener {
            APILog().addToFileLog("UploadingScreen click on finish")
            presenter.finish()
            // The tooltip is hidden after the presenter is asked to finish.
            hideHintView()
        }
        findViewById<PBToolbarView>(R.id.passbase_securely_data_transfer_toolbar).setBackButtonListener {
            APILog().addToFileLog("UploadingScreen click on back")
            onBackPressed()
        }
        // The router decides whether this screen shows a back button.
        findViewById<PBToolbarView>(R.id.passbase_securely_data_transfer_toolbar).showBackButton(
            router.backButtonRequired()
        )
    }

    /**
     * Either bound may be null; both are passed unchanged to setNewProgress.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("UploadingScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_securely_data_transfer_progress)
            .setNewProgress(fromProgress, toProgress)
    }

    private fun hideHintView() {
        APILog().addToFileLog("UploadingScreen hide tips")
        findViewById<TextView>(R.id.passbase_securely_data_transfer_tip).show(false, 100L)
        findViewById<View>(R.id.passbase_securely_data_transfer_img).show(false, 100L)
    }

    override fun showUploading(show: Boolean) {
        // Back navigation is blocked for as long as the overlay is requested.
        canGoBack = !show
        APILog().addToFileLog("UploadingScreen showUploading $show")
        // Showing happens at once, while hiding waits 1000 ms; for example, showUploading(false)
        // removes the overlay one second later.
        delay(if (show) 0L else 1000L) {
            if (show) router.showUploadScreen(this, true) else router.hideUploadScreen()
        }
    }

    override fun setCustomization() {
        APILog().addToFileLog("UploadingScreen setCustomization")
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_securely_data_transfer_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager
        )
        // The toolbar title is hidden when white labeling is enabled.
        findViewById<PBToolbarView>(R.id.passbase_securely_data_transfer_toolbar).showTitle(
            !apiCustomization.whiteLabeling
        )
        // The router runs the entry animation on the root view after customization is applied.
        router.showAnimationAfterStartAnimation(this, R.id.passbase_securely_data_transfer_parent)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("UpdateScreen onBackPressed called")
        // Back presses are ignored unless the router allows them and no upload is in progress; the
        // router steps back before the activity finishes.
        if (router.tryOnBackPressed && canGoBack) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    /**
     * Builds two parallel lists in which index i of textHintList pairs with descHintList[i]. Each
     * row must add to both lists, or the tooltips would shift onto the wrong rows. Email and
     * location rows are always added; the others depend on router checks.
     */
    private fun initHintViewList() {
        val hintViewText = findViewById<TextView>(R.id.passbase_securely_data_transfer_tip)
        val hintViewImg = findViewById<View>(R.id.passbase_securely_data_transfer_img)
        val textHintList = mutableListOf<String>()
        val descHintList = mutableListOf<String>()
        if (router.checkVideoSelfieForUploadScreen()) {
            textHintList.add(getString(R.string.summarySelfieVideo))
            descHintList.add(getString(R.string.tooltipSelfieVideo))
        }
        if (router.checkMainDocumentForUploadScreen()) {
            // If there is no selected document or it has no name, neither list gets an entry, so
            // the two lists stay aligned.
            apiData.selectedDocument?.name(this)?.let {
                textHintList.add(it)
                descHintList.add(getString(R.string.tooltipDocument))
            }
        }
        textHintList.add(getString(R.string.summaryEmail))
        descHintList.add(getString(R.string.tooltipEmail))
        textHintList.add(getString(R.string.summaryLocation))
        descHintList.add(getString(R.string.tooltipLocation))
        if (router.checkPassportForUploadScreen()) {
            textHintList.add(getString(R.string.PASSPORT))
            descHintList.add(getString(R.string.tooltipDocument))
        }
        if (router.checkDriverLicenseForUploadScreen()) {
            textHintList.add(getString(R.string.DRIVERS_LICENSE))
            descHintList.add(getString(R.string.tooltipDocument))
        }
        if (router.checkNationalIDForUploadScreen()) {
            textHintList.add(getString(R.string.NATIONAL_ID_CARD))
            descHintList.add(getString(R.string.tooltipDocument))
        }
        if (router.checkInsuranceCardForUploadScreen()) {
            textHintList.add(getString(R.string.HEALTH_INSURANCE_CARD))
            descHintList.add(getString(R.string.tooltipAdditionalDocument))
        }
        if (router.checkProofOfAddressForUploadScreen()) {
            textHintList.add(getString(R.string.PROOF_OF_ADDRESS))
            descHintList.add(getString(R.string.tooltipAdditionalDocument))
        }
        if (router.checkCovidCardForUploadScreen()) {
            textHintList.add(getString(R.string.COVID_VACCINATION_CARD))
            descHintList.add(getString(R.string.tooltipAdditionalDocument))
        }
        // moves the tip next to the hint row at the given position
        val showHint = { position: Int ->
            val offSetY = (dpToPx(10) + dpToPx(36)) * position
            hintViewText.show(true, 300L)
            hintViewImg.show(true, 300L)

            hintViewText.translationY = offSetY.toFloat()
            hintViewImg.translationY = offSetY.toFloat() - dpToPx(2)

            hintViewText.text = descHintList[position]
        }
        // showHint moves the tooltip down 46 dp (10 + 36) per row index. For example, the third
        // row (i = 2) puts the text 92 dp down and the image 2 dp higher, at 90 dp.
        findViewById<LinearLayout>(R.id.passbase_upload_document_hint_layout).let { parent ->
            textHintList.forEachIndexed { i, text ->
                parent.addView(DocumentHintItemView(this).apply {
                    setTitle(text)
                    setOnImageHintClick {
                        // Each row captures its own index, so its icon shows its own description.
                        showHint(i)
                    }
                })
            }
        }
    }

    companion object {

        /**
         * Screen name passed to logStartScreen.
         */
        const val TAG = "uploading"

        fun start(context: Context?) {
            // A null context starts nothing.
            context?.let {
                it.startActivity(Intent(it, UploadingScreen::class.java))
            }
        }
    }
}
