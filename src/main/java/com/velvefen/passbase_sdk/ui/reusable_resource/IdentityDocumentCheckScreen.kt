/*
 * Displays a list of identity document checks that arrive as serializable intent extras, and lets
 * the user tick which ones to use. onCreate rebuilds the list from the extras and hands it to
 * IdentityDocumentCheckPresenter, which receives this activity as its view and calls back through
 * the IdentityDocumentCheckView methods. Each checkbox change is forwarded to the presenter by
 * check id. The action button triggers presenter.continueAction, and showUpload and hideUpload
 * switch that button's loading state. A single info tip view is shared by all rows and moved to
 * whichever row's info icon was tapped.
 */
package com.velvefen.passbase_sdk.ui.reusable_resource

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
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
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.model.getName
import com.velvefen.passbase_sdk.model.IdentityDocumentCheck
import com.velvefen.passbase_sdk.model.Vibration
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

class IdentityDocumentCheckScreen : BaseActivity(), IdentityDocumentCheckView {

    private lateinit var presenter: IdentityDocumentCheckPresenter

    /**
     * Created in onCreate and used by the row click handlers built in showReusableList.
     */
    private lateinit var vibrate: Vibration
    override fun getLayRes(): Int {
        return R.layout.activity_reusable_resource
    }

    companion object {
        private const val INTENT_IDENTITY_CHECK_DOCS_KEY = "INTENT_IDENTITY_CHECK_DOCS_KEY"

        const val TAG = "reusable_resources"

        /**
         * Each check is stored as its own serializable extra, with the array index appended to the
         * key, so any number of checks fit in one Bundle.
         */
        fun start(
            context: Context?,
            intentValue: Array<IdentityDocumentCheck>
        ) {
            val intent = Intent(
                context,
                IdentityDocumentCheckScreen::class.java
            )
            val bundle = Bundle()
            for (i in intentValue.indices) {
                bundle.putSerializable("{INTENT_IDENTITY_CHECK_DOCS_KEY}_$i", intentValue[i])
            }

            intent.putExtras(bundle)

            context?.startActivity(intent)
        }
    }

    private lateinit var actionBtn: ActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listReusable = mutableListOf<IdentityDocumentCheck>()

        // Every extra holds one document check
        intent.extras?.keySet()?.forEach {
            // Keys are never parsed, so list order follows the Bundle's key iteration rather than
            // the index in the key. Null values are skipped, and a non-null extra of another type
            // throws ClassCastException.
            val check = intent.extras?.getSerializable(it) as IdentityDocumentCheck?
            check?.let { item -> listReusable.add(item) }
        }

        vibrate = Vibration(this)
        presenter = IdentityDocumentCheckPresenter(this)

        // The presenter gets the checks only through this call, so it must come after the extras
        // are read.
        presenter.init(this, listReusable)

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun initScreen() {
        initToolbar()

        findViewById<TextView>(R.id.passbase_reusable_resource_email).text = apiData.userEmail
        val emailImg = findViewById<TextView>(R.id.passbase_reusable_resource_email_img)

        // The first character of the email is used as an avatar letter; the !! cannot fail because
        // null and empty were ruled out just above, and in that case the letter view is hidden
        // instead.
        if (!apiData.userEmail.isNullOrEmpty())
            emailImg.text = apiData.userEmail!![0].toString()
        else
            emailImg.visibility = View.GONE

        // Tapping anywhere on the screen background closes an open tip.
        findViewById<View>(R.id.passbase_reusable_resource_parent).setOnClickListener {
            hideTip()
        }

        actionBtn = findViewById(R.id.passbase_reusable_resource_action)
        actionBtn.setOnClick{
            presenter.continueAction()
        }
    }

    private fun initToolbar() {
        findViewById<PBToolbarView>(R.id.passbase_prepare_content_toolbar).apply {
            setCloseButtonListener {
                hideTip()
                // The tip is hidden before the presenter finishes the flow.
                presenter.finish()
            }

            setBackButtonListener {
                APILog().addToFileLog("IdentityDocumentCheckScreen click on back")
                hideTip()
                // Goes through the override below, so the router decides whether the back press
                // has any effect.
                onBackPressed()
            }
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("IdentityDocumentCheckScreen setProgressValue from $fromProgress t $toProgress")
        findViewById<ProgressBar>(R.id.passbase_reusable_resource_progress).setNewProgress(
            fromProgress,
            toProgress
        )
    }

    override fun setCustomization() {
        APILog().addToFileLog("IdentityDocumentCheckScreen setCustomization")
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_prepare_content_toolbar).apply {
            setupLogo(
                apiCustomization.logoUrl,
                graph.imageLoader,
                graph.resourceManager
            )
            showTitle(!apiCustomization.whiteLabeling)
        }

        router.showAnimationAfterStartAnimation(this, R.id.passbase_reusable_resource_parent)
    }

    override fun showReusableList(list: List<IdentityDocumentCheck>) {

        val layout = findViewById<LinearLayout>(R.id.passbase_reusable_resource_nested_container)

        // Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
        layout.removeAllViews()

        list.forEachIndexed { index, check ->
            val itemView = layoutInflater.inflate(R.layout.item_reusable_recource, null)

            val checkBox =
                itemView.findViewById<CheckBox>(R.id.passbase_item_reusable_resource_check)

            itemView.findViewById<TextView>(R.id.passbase_item_reusable_resource_text).apply {
                text = documents.getName(this@IdentityDocumentCheckScreen, check.type)
                setTypeface(typeface, Typeface.NORMAL)
                setOnClick(0L) {
                    vibrate.vibrate()
                    // Toggling the checkbox fires its change listener below, so a tap on the label
                    // also reaches the presenter and vibrates twice.
                    checkBox.isChecked = !checkBox.isChecked
                }
            }

            checkBox.setOnCheckedChangeListener { _, isChecked ->
                vibrate.vibrate()
                // Selection is reported by check id, not by row position.
                presenter.setSelectResource(check.id, isChecked)
            }

            itemView.findViewById<View>(R.id.passbase_item_reusable_resource_info).setOnClick{
                // The row index decides where the shared tip is placed.
                showTip(index)
            }

            layout.addView(itemView)
        }

        Customizer.setCustomize(this)
    }

    override fun showUpload() {
        actionBtn.startLoading(true)
    }

    override fun hideUpload() {
        actionBtn.stopLoading(false)
    }

    override fun onBackPressed() {
        // Back is ignored entirely unless the router allows it; when allowed, the router steps
        // back before the activity itself finishes.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun showTip(index: Int) {
        // Rows are spaced 36 dp apart, so for index 2 the tip moves down by 72 dp in pixels and
        // its pointer image by 66 dp, which is 6 dp higher.
        val yTip = dpToPx(36) * index
        val yImgTip = (dpToPx(36) * index).toFloat() - dpToPx(6)

        findViewById<View>(R.id.passbase_reusable_resource_tip1).apply {
            translationY = yTip.toFloat()
            show(true, 300)
        }

        findViewById<View>(R.id.passbase_reusable_resource_img_1).apply {
            translationY = yImgTip
            show(true, 300)
        }
    }

    override fun hideTip() {
        findViewById<View>(R.id.passbase_reusable_resource_tip1).show(false, 100)

        findViewById<View>(R.id.passbase_reusable_resource_img_1).show(false, 100)
    }

    override fun showErrorScreen() {
        // Navigation to the error screen is left to the router.
        router.error(true, null)
    }
}
