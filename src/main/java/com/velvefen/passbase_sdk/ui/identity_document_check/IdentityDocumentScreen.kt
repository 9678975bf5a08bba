/*
 * Document-selection step. The document ids from the intent are matched against the shared
 * documents list, keeping only selectable ones; if none match, the screen closes and the router
 * skips ahead. Each kept document becomes a 48 dp row in a collapsible dock, and tapping the
 * selected field animates the dock open or shut. Picking a row stores the choice in the shared
 * documents list and in apiData, updates the title and the animation, and closes the dock. The
 * action button uses the stored choice: automatic scanning where the recogniser is supported,
 * manual capture otherwise.
 */
package com.velvefen.passbase_sdk.ui.identity_document_check

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.setUserChooseDocument
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.PassbaseDefaultView
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.microblink.Microbl
import com.velvefen.passbase_sdk.ui.microblink_manual.MicroblinkManualActivity

/**
 * Main document step: the user picks one of the allowed document types from a dropdown and scans it.
 */
internal class IdentityDocumentScreen : BaseActivity(), PassbaseDefaultView {

    companion object {
        private const val INTENT_KEY_DOCS = "INTENT_KEY_DOCS"

        const val TAG = "identity_document_check"

        /**
         * The ids are compared case-insensitively with document ids in initScreen, so their case
         * does not matter.
         */
        fun start(context: Context?, intentValue: Array<String>) {
            val intent = Intent(context, IdentityDocumentScreen::class.java)
            intent.putExtra(INTENT_KEY_DOCS, intentValue)
            context?.startActivity(intent)
        }
    }

    /**
     * initScreen calls selectDocument before wiring the action button, so selectedDoc is always
     * set by the time the button can fire.
     */
    private lateinit var selectedDoc: Document
    /**
     * Holds the state the last animation is heading to, not the dock's current height.
     */
    private var isDockOpen = false

    override fun getLayRes(): Int = R.layout.activity_select_document_passbase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Progress is set before initScreen, which may finish the screen at once.
        setProgressValue(router.previousProgress, router.currentProgress)
        initScreen()
        // Still runs when initScreen has already finished the activity and advanced the router.
        setCustomization()
    }

    override fun onStart() {
        super.onStart()
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        val ids = intent.getStringArrayExtra(INTENT_KEY_DOCS) ?: arrayOf()
        // Ids ["A", "b"] against documents a, B and c keep a and B; a listed document whose
        // canBeSelected is false is dropped as well.
        val docs = documents.filter { d -> d.canBeSelected && ids.any { it.equals(d.id, true) } }
        if (docs.isEmpty()) {
            APILog().addToFileLog("IdentityDocumentScreen initScreen no document to select - ${ids.toList()}")
            // With nothing to choose, the step is skipped. finish() comes before
            // router.nextStep(), and the return leaves the toolbar and dock unset.
            finish()
            router.nextStep()
            return
        }
        initToolbar()
        val dock = findViewById<LinearLayout>(R.id.passbase_select_document_dock)
        // The fixed 48 dp row height is what showDock multiplies by the child count to get the
        // open height.
        docs.forEach { doc ->
            dock.addView(TextView(this).apply {
                text = doc.name(context)
                gravity = Gravity.CENTER_VERTICAL
                setOnClick(0L) { selectDocument(doc) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)))
        }
        findViewById<View>(R.id.passbase_select_document_selected).setOnClick(0L) { showDock(!isDockOpen) }
        // A document the user picked on an earlier visit is preselected; otherwise the first
        // allowed one is.
        selectDocument(docs.firstOrNull { it.isChosenByUser } ?: docs.first())
        findViewById<ActionButton>(R.id.passbase_select_document_action).setOnClick {
            // The earlier main-document scan is dropped before the new capture.
            apiData.removeDocumentResourceByUserChoose()
            // Support is checked on every tap, and unsupported devices get the manual capture
            // screen for the same document id.
            if (Microbl.isAvailable(this))
                Microbl.start(this, selectedDoc.id, true)
            else
                MicroblinkManualActivity.start(this, selectedDoc.id)
        }
    }

    private fun selectDocument(doc: Document) {
        selectedDoc = doc
        // The choice is written to both shared stores so later steps read the same document.
        documents.setUserChooseDocument(doc.id)
        apiData.selectedDocument = doc
        graph.lottieManager.setDropdownAnimation(doc, findViewById(R.id.passbase_select_document_animation))
        findViewById<TextView>(R.id.passbase_select_document_selected).text = doc.name(this)
        showDock(false)
    }

    private fun showDock(open: Boolean) {
        isDockOpen = open
        val dock = findViewById<LinearLayout>(R.id.passbase_select_document_dock)
        // Animates from the current height, not from 0 or the full height, so a toggle
        // mid-animation continues smoothly. With 4 rows, opening targets 4 × dpToPx(48), and
        // closing targets 0.
        ValueAnimator.ofInt(dock.layoutParams.height, if (open) dock.childCount * dpToPx(48) else 0).apply {
            duration = 300
            addUpdateListener(DockHeightAnimatorListener(dock, dock.layoutParams))
            start()
        }
    }

    private fun initToolbar() {
        findViewById<PBToolbarView>(R.id.passbase_select_document_toolbar).apply {
            showBackButton(router.backButtonRequired())
            // Close shows the router's confirmation instead of ending the flow at once.
            setCloseButtonListener { router.closeConfirmation() }
            setBackButtonListener { onBackPressed() }
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        findViewById<ProgressBar>(R.id.passbase_select_document_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_select_document_toolbar).apply {
            setupLogo(apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager)
            showTitle(!apiCustomization.whiteLabeling)
        }
        router.showAnimationAfterStartAnimation(this, R.id.passbase_select_document_parent)
    }

    override fun onBackPressed() {
        // Same gate as the other steps: back is ignored unless the router allows it, and the
        // router steps back before the activity finishes.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
