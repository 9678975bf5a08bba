/*
 * Runs the consent step of the verification flow. A checkbox with terms and privacy links in its
 * text enables the action button, and below it sits a numbered list of consent steps and accepted
 * document types. A dropdown language picker reloads the screen in the chosen language. onCreate
 * builds a ConsentPresenter, hands it the lifecycle and calls init; most of the overridden
 * ConsentView methods are not called from this class, so they are the hooks the presenter uses
 * through the view contract. The "isRefresh" and "isCheck" intent extras carry state across the
 * self-restart that a language change causes. Shared globals such as globalLanguage,
 * availableLanguages, documents, apiData and router supply the data.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.text.HtmlCompat

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.availableLanguages
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.getAllChildren
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.extension.toLowerCaseA
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.consent_step_view.ConsentStepView
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen

/**
 * Apart from the presenter, the only per-instance state is isRefresh and the consent document ids
 * read from the intent; everything else is read from shared globals on demand.
 */
class ConsentScreen : BaseActivity(), ConsentView {

    /**
     * Assigned in onCreate before init; touching it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: ConsentPresenter

    /**
     * True when the activity was relaunched by the language picker. It suppresses the slide
     * transition, the progress bar animation (setNewProgress gets !isRefresh) and the router's
     * entrance animation.
     */
    private var isRefresh: Boolean = false

    override fun getLayRes(): Int {
        return R.layout.activity_consent_screen
    }

    /**
     * Placeholder tag pairs inside the consentSecurityFooter string. initScreen swaps each opening
     * tag for an anchor and each closing tag for CLOSE_TAG.
     */
    private val TERMS_TAG = Pair("<terms>", "</terms>")
    private val PRIVACY_TAG = Pair("<privacy>", "</privacy>")
    private val CLOSE_TAG = "</a>"
    /**
     * Replaced by apiData.organization, or by nothing when that is null.
     */
    private val ORGANIZATION_TAG = "{organization}"
    /**
     * Fixed link target; it is not taken from customization or API data.
     */
    private val TERMS_URL = "<a href=\"https://legal.example/privacy-and-terms/\">"
    private val PRIVACY_URL =
        "<a href=\"https://legal.example/privacy-and-terms/privacy-policy-services/\">"

    /**
     * Consent document ids from the INTENT_KEY_CONSENT_DOCS extra, or an empty array when the
     * extra is absent.
     */
    private var availableResource: Array<String> = arrayOf()

    /**
     * Resolved from graph on first use, which only happens when a language is picked.
     */
    internal val remoteLocalizationManager: IRemoteLocalizationManager by lazy {
        graph.remoteLocalizationManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the presenter is initialised, so any view callback made during init already
        // sees the refresh flag.
        isRefresh = intent.getBooleanExtra("isRefresh", false)
        presenter = ConsentPresenter(this)
        presenter.lifecycle = this.lifecycle
        presenter.init()

        if (!isRefresh) {
            // A fresh entry slides in, while a language relaunch has no transition so the reload
            // looks in place.
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        } else {
            overridePendingTransition(0, 0)
        }
    }


    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }


    /**
     * Builds or collapses the language dropdown. With closeDialog true and the list expanded
     * (scroll height not 0), it only collapses and returns; in every other case, including
     * closeDialog true while already collapsed, it rebuilds the rows and header. Each call also
     * rewires the header click listener.
     */
    override fun setLanguageList(closeDialog: Boolean) {
        if (closeDialog) {
            APILog().addToFileLog("ConsentScreen close language list")
        } else {
            APILog().addToFileLog("ConsentScreen open language list")
        }

        // Local to this call and captured by the toggle lambda, so open state restarts as false on
        // every call; the header click flips it.
        var isOpen = false

        // Toggle animation: the arrow rotates to 180 or 0 degrees, the scroll area grows or
        // shrinks in height, and the header icon and text fade out while open.
        val onShowDialog: (Boolean) -> Unit = { isVisible: Boolean ->
            isOpen = isVisible

            this@ConsentScreen.findViewById<View>(R.id.passbase_item_select_lang_open_arrow)
                .animate().setDuration(300).rotation(
                    if (isVisible) {
                        180f
                    } else {
                        0f
                    }
                ).start()

            val scrollView =
                this@ConsentScreen.findViewById<View>(R.id.passbase_item_select_lang_scroll)

            val maxSize = dpToPx(320)
            val animator = if (isVisible) {
                ValueAnimator.ofInt(0, maxSize)
            } else
                ValueAnimator.ofInt(maxSize, 0)
            animator
                .apply {
                    duration = 300
                    // Setting the height each frame and requesting layout is what drives the
                    // expand and collapse.
                    addUpdateListener { valueAnimator ->
                        scrollView.layoutParams.height = valueAnimator.animatedValue as Int
                        scrollView.requestLayout()
                    }
                }.start()

            this@ConsentScreen.findViewById<View>(R.id.passbase_item_select_lang_icon).animate()
                .setDuration(300).alpha(
                    if (isVisible) 0f else 1f
                ).start()

            this@ConsentScreen.findViewById<View>(R.id.passbase_item_select_lang_txt).animate()
                .setDuration(300).alpha(
                    if (isVisible) 0f else 1f
                ).start()
        }.also { onShow ->
            this@ConsentScreen.findViewById<View>(R.id.passbase_item_select_lang_parent)
                .setOnClickListener { onShow(!isOpen) }
        }

        // The scroll height is used to detect the open state, because isOpen is reset on every
        // call.
        if (closeDialog && findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0) {
            onShowDialog(false)
            return
        }

        // removeAt and add below work on whatever list availableLanguages returns.
        val langList = availableLanguages
        val currentLanguage = globalLanguage
        var localePosition = 0
        // Each entry is (name, icon resource, codes). If globalLanguage equals any code, the index
        // is kept and globalLanguage becomes that entry's first code. Example: index 2 with codes
        // [c0, c1] and globalLanguage c1 gives localePosition 2 and globalLanguage c0. If several
        // entries match, the last one wins; if none match, the index stays 0.
        langList.forEachIndexed { index, triple ->
            triple.third.forEach {
                if (currentLanguage == it) {
                    localePosition = index
                    globalLanguage = triple.third[0]
                }
            }
        }

        // Move the current language to the top of the list
        langList.also {
            // Moves the current entry to the front; at index 0 this removes and reinserts it in
            // place. An empty list throws here.
            val languageItem = it[localePosition]
            it.removeAt(localePosition)
            it.add(0, languageItem)
        }

        // After the move, the current language sits at index 0, which the header uses at the end.
        localePosition = 0

        val langIcon =
            this.findViewById<ImageView>(R.id.passbase_item_select_lang_icon)
        val langName =
            this.findViewById<TextView>(R.id.passbase_item_select_lang_txt)

        // Applies a pick: it updates the header and globalLanguage, then downloads that
        // localization. When the download finishes, it relaunches this activity with the refresh
        // and checkbox extras. Negative indexes are ignored, and exceptions are only logged.
        val langListener: (Int) -> Unit = { index: Int ->
            localePosition = index

            if (localePosition >= 0) {
                try {
                    langIcon.setImageResource(langList[localePosition].second)
                    langName.text = langList[localePosition].first
                    globalLanguage = langList[localePosition].third[0]

                    // Restart the screen once the new localization is loaded
                    remoteLocalizationManager.downloadLocalization(globalLanguage) {
                        StartScreen.tryChangeLang.invoke()
                        // The activity's own intent is reused, so INTENT_KEY_CONSENT_DOCS survives
                        // the relaunch. onCreate reads isRefresh and initScreen reads isCheck.
                        intent.putExtra("isRefresh", true)
                        intent.putExtra(
                            "isCheck",
                            this@ConsentScreen.findViewById<CheckBox>(R.id.passbase_prepare_verification_check).isChecked
                        )

                        // startActivity below runs before this delayed block, so the new instance
                        // is started first and this one finishes afterwards without a transition.
                        delay {
                            presenter.setRefresh(true)
                            finish()
                            overridePendingTransition(0, 0)
                        }
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    APILog().sendMessage(
                        "${localClassName} initLanguageList() Message: ${e.message}",
                        APILog.APILogType.ERROR
                    )
                }
            }
        }.also { onSetLang ->
            this.findViewById<ScrollView>(R.id.passbase_item_select_lang_scroll).apply {
                with(this@ConsentScreen.findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)) {
                    // Rows are rebuilt from scratch on every call, so repeated calls do not stack
                    // duplicates.
                    removeAllViews()

                    val inflater =
                        baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                    try {
                        for (i in langList.indices) {
                            val itemView = inflater.inflate(R.layout.country_item_passbase, null)

                            addView(itemView)

                            val icon = itemView.findViewById(R.id.passbase_country_item_icon) as ImageView
                            val text = itemView.findViewById(R.id.passbase_country_item_text) as TextView

                            icon.setImageResource(langList[i].second)
                            text.text = langList[i].first

                            // Collapses first, then applies index i, which refers to the reordered
                            // langList that the listener also reads.
                            itemView.setOnClickListener {
                                onShowDialog(false)
                                onSetLang(i)
                            }
                        }
                    } catch (e: Exception) {
                        APILog().sendMessage(
                            "${localClassName} initLanguageList() Message: ${e.message}",
                            APILog.APILogType.ERROR
                        )
                    }
                }
            }
        }

        // Shows the current language, which is now at index 0.
        langIcon.setImageResource(langList[localePosition].second)
        langName.text = langList[localePosition].first
    }

    /**
     * Wires the checkbox, the action button, the footer text and the tap-outside handlers, then
     * builds the step list. The checkbox is restored from "isCheck", which is false on a first
     * launch.
     */
    override fun initScreen() {
        initToolbar()
        val checkBox =
            this.findViewById<CheckBox>(R.id.passbase_prepare_verification_check).apply {
                isChecked = intent.getBooleanExtra("isCheck", false)

                setOnClickListener {
                    APILog().addToFileLog("ConsentScreen click on checkbox checked ${this.isChecked}")
                    // By the time the click listener runs, isChecked already holds the toggled
                    // value.
                    presenter.setActionBtnEnable(isChecked)

                    if (isChecked) {
                        // The accept time is saved only when the box becomes checked; unchecking
                        // it does not clear the time here.
                        presenter.saveAcceptTime()
                    }
                }
            }

        // Syncs the button with the restored checkbox state before any tap.
        presenter.setActionBtnEnable(checkBox.isChecked)

        this.findViewById<View>(R.id.passbase_prepare_verification_action).setOnClick {
            // The presenter gets the current checked state and decides whether to move on.
            presenter.goToNextScreen(checkBox.isChecked)
        }

        this.findViewById<TextView>(R.id.passbase_prepare_verification_check_text).apply {
            // Example: "<terms>Terms</terms> of {organization}" becomes TERMS_URL + "Terms</a> of
            // " + the organization name.
            var textStr = getString(R.string.consentSecurityFooter)
                .replace(TERMS_TAG.first, TERMS_URL)
                .replace(TERMS_TAG.second, CLOSE_TAG)
                .replace(PRIVACY_TAG.first, PRIVACY_URL)
                .replace(PRIVACY_TAG.second, CLOSE_TAG)
                .replace(ORGANIZATION_TAG, apiData.organization ?: "")

            textStr += "<br>"

            // Legacy HTML mode turns the anchors into spans; the appended <br> adds a trailing
            // line break.
            text = HtmlCompat.fromHtml(textStr, HtmlCompat.FROM_HTML_MODE_LEGACY)

            // Makes the anchor spans respond to taps.
            movementMethod = LinkMovementMethod.getInstance()

            // Tapping the text toggles the checkbox and updates the button, and saves the accept
            // time when the box becomes checked, as a tap on the box does.
            setOnClick(0L) {
                APILog().addToFileLog("ConsentScreen click on prepare verification check")
                checkBox.isChecked = checkBox.isChecked.not()
                presenter.setActionBtnEnable(checkBox.isChecked)
                if (checkBox.isChecked) {
                    presenter.saveAcceptTime()
                }
            }
        }

        // A tap on the background calls setLanguageList(true). That collapses an open dropdown;
        // when the dropdown is already closed, it rebuilds the rows instead.
        findViewById<View>(R.id.passbase_prepare_verification_parent).setOnClickListener {
            this@ConsentScreen.apply {
                APILog().addToFileLog("ConsentScreen click on prepare verification parent")
                setLanguageList(true)
            }
        }

        findViewById<View>(R.id.passbase_prepare_content_container).setOnClickListener {
            this@ConsentScreen.apply {
                APILog().addToFileLog("ConsentScreen click on prepare verification parent")
                setLanguageList(true)
            }
        }

        findViewById<View>(R.id.passbase_prepare_options_nested_container).setOnClickListener {
            this@ConsentScreen.apply {
                APILog().addToFileLog("ConsentScreen click on prepare verification parent")
                setLanguageList(true)
            }
        }

        initTermViewList()
    }

    private fun initToolbar() {
        findViewById<PBToolbarView>(R.id.passbase_prepare_verification_toolbar).apply {
            // Close is handed to the presenter, while back goes through onBackPressed and its
            // router check.
            setCloseButtonListener {
                APILog().addToFileLog("ConsentScreen click on finish")
                presenter.finish()
            }

            setBackButtonListener {
                APILog().addToFileLog("ConsentScreen click on back")
                onBackPressed()
            }
        }
    }

    override fun setActionBtnEnable(enable: Boolean) {
        findViewById<ActionButton>(R.id.passbase_prepare_verification_action).setEnable(enable)
    }

    /**
     * Either bound may be null and is passed through unchanged; the animation is turned off on a
     * refresh.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("ConsentScreen set progress from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_prepare_verification_progress).setNewProgress(
            fromProgress,
            toProgress, !isRefresh
        )
    }

    override fun setCustomization() {
        APILog().addToFileLog("ConsentScreen setCustomization")
        // Customizer styling is applied before the toolbar-specific setup below.
        Customizer.setCustomize(this)

        // Registered before setupLogo, so it is already in place while the logo is being set up.
        findViewById<PBToolbarView>(R.id.passbase_prepare_verification_toolbar).setOnEmptyLogoListener {
            constraintLanguageSelectorInToolbar()
        }

        findViewById<PBToolbarView>(R.id.passbase_prepare_verification_toolbar).setupLogo(
            apiCustomization.logoUrl,
            graph.imageLoader,
            graph.resourceManager
        )

        // The title is shown only when white labeling is off.
        findViewById<PBToolbarView>(R.id.passbase_prepare_verification_toolbar).showTitle(apiCustomization.whiteLabeling.not())

        if (!isRefresh) {
            router.showAnimationAfterStartAnimation(this, R.id.passbase_prepare_verification_parent)
        }
    }

    override fun onBackPressed() {
        APILog().addToFileLog("ConsentScreen onBackPressed called")
        // Back is ignored entirely unless router.tryOnBackPressed is true; in that case the router
        // steps back before the activity finishes.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    /**
     * Steps 1 and 2 are fixed. Step 3 lists the matched consent documents, joined with the
     * localized "or", if any match. Each accepted document type then follows with consecutive
     * numbers. Example: matched documents plus passport and national ID give 3 docs, 4 passport, 5
     * national ID; with no match they give 3 passport, 4 national ID.
     */
    override fun initTermViewList() {
        val typeValues = mutableListOf<String>()
        val container =
            findViewById<LinearLayout>(R.id.passbase_prepare_options_nested_container)
        availableResource =
            intent.getStringArrayExtra(INTENT_KEY_CONSENT_DOCS) ?: arrayOf()

        val documentList = mutableListOf<String>()

        // The id comparison ignores case through toLowerCaseA. Names follow the order of
        // documents, not of the intent, and a duplicated id adds the same name twice.
        documents.forEach { document ->
            availableResource.forEach {
                if (document.id.toLowerCaseA() == it.toLowerCaseA()) {
                    documentList.add(document.name(this))
                }
            }
        }

        findViewById<ConsentStepView>(R.id.passbase_prepare_term_1).apply {
            setNumber(1)
            setTitle(getString(R.string.agreeToTerms))
        }
        findViewById<ConsentStepView>(R.id.passbase_prepare_term_2).apply {
            setNumber(2)
            setTitle(getString(R.string.consentBulletLight))
        }

        // Holds the next free step number: 4 after a documents row, otherwise 3.
        val number = if (documentList.isNotEmpty()) {
            val docs = ConsentStepView(this).apply {
                setNumber(3)
                setTitle(documentList.joinToString(separator = " ${getString(R.string.consentOr)} "))
            }
            container.addView(docs)
            4
        } else {
            3
        }

        // The order of these checks fixes the display order of the document types.
        if (router.checkPassportForUploadScreen())
            typeValues.add(getString(R.string.PASSPORT))

        if (router.checkDriverLicenseForUploadScreen())
            typeValues.add(getString(R.string.DRIVERS_LICENSE))

        if (router.checkNationalIDForUploadScreen())
            typeValues.add(getString(R.string.NATIONAL_ID_CARD))

        if (router.checkInsuranceCardForUploadScreen())
            typeValues.add(getString(R.string.HEALTH_INSURANCE_CARD))

        if (router.checkProofOfAddressForUploadScreen())
            typeValues.add(getString(R.string.PROOF_OF_ADDRESS))

        if (router.checkCovidCardForUploadScreen())
            typeValues.add(getString(R.string.COVID_VACCINATION_CARD))

        var i = number
        typeValues.forEach {
            val document = ConsentStepView(this).apply {
                setNumber(i)
                setTitle(it)
            }

            container.addView(document)
            i += 1
        }
    }

    /**
     * Used when the toolbar reports an empty logo: the language selector's top is pinned to the
     * toolbar's top with a 12dp margin.
     */
    override fun constraintLanguageSelectorInToolbar() {
        // ConstraintSet needs every child to have an id
        findViewById<ConstraintLayout>(R.id.passbase_prepare_verification_parent).getAllChildren()
            .forEach {
                // ConstraintSet.clone fails on children without an id, so ids are generated first.
                if (it.id == View.NO_ID) {
                    it.id = View.generateViewId()
                }
            }

        findViewById<ConstraintLayout>(R.id.passbase_prepare_verification_parent).let {
            val constraintSet = ConstraintSet()
            constraintSet.clone(it)
            // Only the top constraint changes; all other constraints copied by clone stay as they
            // were.
            constraintSet.connect(
                R.id.passbase_prepare_verification_language_selector,
                ConstraintSet.TOP,
                R.id.passbase_prepare_verification_toolbar,
                ConstraintSet.TOP,
                dpToPx(12)
            )
            constraintSet.applyTo(it)
        }
    }

    companion object {
        const val INTENT_KEY_CONSENT_DOCS = "INTENT_KEY_CONSENT_DOCS"
        const val TAG = "terms"
        /**
         * Starts the screen with the consent document ids in the intent; with a null context
         * nothing is started.
         */
        fun start(context: Context?, intentValue: Array<String>) {
            val intent = Intent(context, ConsentScreen::class.java).apply {
                putExtra(INTENT_KEY_CONSENT_DOCS, intentValue)
            }
            context?.startActivity(intent)
        }
    }

}
