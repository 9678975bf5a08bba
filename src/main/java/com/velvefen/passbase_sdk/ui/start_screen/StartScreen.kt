/*
 * Runs the start screen as an activity: an action button that hands off to a presenter, a toolbar
 * with a close button and a collapsible language picker. onCreate reads the isRefresh extra,
 * creates the presenter bound to the lifecycle and publishes this instance's changeLang lambda in
 * the companion's tryChangeLang. Picking a language sets globalLanguage, downloads its
 * localization and then relaunches this activity with isRefresh set to true. On that relaunch the
 * entry animation is skipped and the progress bar gets a false flag. The language list is
 * reordered in place inside the shared availableLanguages.
 */
package com.velvefen.passbase_sdk.ui.start_screen

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.availableLanguages
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.getAllChildren
import com.velvefen.passbase_sdk.extension.getCurrentThemeName
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView
import com.velvefen.passbase_sdk.utils.lottie_manager.ILottieManager
import com.velvefen.passbase_sdk.utils.lottie_manager.LottieItem

internal class StartScreen: BaseActivity(), StartView {

    companion object {
        const val TAG = "start"
        
        /**
         * Static hook that runs showLanguageList on the most recently created screen. It is a
         * no-op when no screen has set it or after that screen is destroyed.
         */
        internal var tryChangeLang: () -> Unit = {}
        
        /**
         * A null context does nothing. The intent carries no isRefresh extra, so the screen runs
         * its entry animation.
         */
        fun start(context: Context?) {
            context?.let { ctx ->
                val intent = Intent(ctx, StartScreen::class.java)
                ctx.startActivity(intent)
            }
        }
    }

    /**
     * true when the screen was restarted after a language change
     */
    private var isRefresh = false
    
    private lateinit var presenter: StartPresenter
    private val lottieManager: ILottieManager by lazy { graph.lottieManager }
    internal val remoteLocalizationManager: IRemoteLocalizationManager by lazy { graph.remoteLocalizationManager }
    /**
     * Kept as a field so onDestroy can compare it by identity with tryChangeLang.
     */
    private val changeLang: () -> Unit = { showLanguageList() }
    
    override fun getLayRes(): Int {
        return R.layout.activity_start_screen_passbase
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        APILog().addToFileLog("StartScreen current theme is ${getCurrentThemeName()}")
        // Only the language-selection path puts this extra on the relaunch intent.
        isRefresh = intent.getBooleanExtra("isRefresh", false)
        presenter = StartPresenter(this)
        presenter.setLifecycle(lifecycle)
        presenter.init()
        // Zero animation resources turn off the window transition.
        overridePendingTransition(0, 0)
        tryChangeLang = changeLang
        lottieManager.setScreenAnimation(LottieItem.SCREEN_START, findViewById<LottieAnimationView>(R.id.passbase_start_screen_animation))
    }
    
    override fun onStart() {
        super.onStart()
        logStartScreen()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Drops this screen's lambda so the static field keeps no finished screen; one set by a
        // newer instance stays.
        if (tryChangeLang === changeLang) tryChangeLang = {}
    }
    
    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }
    
    override fun initScreen() {
        findViewById<View>(R.id.passbase_start_screen_action).setOnClick {
            presenter.start()
        }
        findViewById<PBToolbarView>(R.id.passbase_start_screen_toolbar).setCloseButtonListener {
            APILog().addToFileLog("StartScreen click on finish")
            presenter.finish()
        }
        // A tap anywhere on the background collapses an expanded list; with the list collapsed,
        // setLanguageList(true) instead rebuilds its rows.
        findViewById<View>(R.id.passbase_start_screen_parent).setOnClickListener {
            APILog().addToFileLog("StartScreen click on language list parent")
            setLanguageList(true)
        }
    }
    
    override fun showLanguageList() {
        setLanguageList(true)
    }
    
    override fun hideLanguageList() {
        setLanguageList(true)
    }
    /**
     * @param closeDialog if true - closes the list when it is open
     * if false - standard behaviour
     */
    override fun setLanguageList(closeDialog: Boolean) {
        if (closeDialog) APILog().addToFileLog("StartScreen close language list")
        else APILog().addToFileLog("StartScreen open language list")
        
        // click action
        var isLangListOpen = false
        // Rotates the arrow to 180 or 0, animates the scroll height between 0 and 320dp, and fades
        // the icon and label out when opening and back in when closing, all over 300ms.
        val showHideListFunction : (Boolean) -> Unit = { showHide ->
            isLangListOpen = showHide
            
            findViewById<View>(R.id.passbase_item_select_lang_open_arrow)
                .animate().setDuration(300L)
                .rotation(if (!showHide) 0f else 180f).start()

            val scrollView =  findViewById<View>(R.id.passbase_item_select_lang_scroll)
            val targetHeight = dpToPx(320)
            
            val animator = if (showHide) {
                // The animation always starts from 0 or the full height, not from the current
                // height, so a tap during an animation restarts from the end value.
                ValueAnimator.ofInt(0, targetHeight)
            } else {
                ValueAnimator.ofInt(targetHeight, 0)
            }
            animator.duration = 300L
            animator.addUpdateListener { animation ->
                scrollView.layoutParams.height = animation.animatedValue as Int
                // Changing layoutParams.height alone does not re-measure the view, so each frame
                // asks for a new layout.
                scrollView.requestLayout()
            }
            animator.start()
            
            findViewById<View>(R.id.passbase_item_select_lang_icon)
                .animate().setDuration(300L)
                .alpha(if (showHide) 0f else 1f).start()
    
            findViewById<View>(R.id.passbase_item_select_lang_txt)
                .animate().setDuration(300L)
                .alpha(if (!showHide) 1f else 0f).start()
        }
        
        findViewById<View>(R.id.passbase_item_select_lang_parent)
            .setOnClickListener {
                // The toggle reads the local isLangListOpen, which starts false on every call, so
                // the first header tap after a rebuild always expands.
                showHideListFunction(!isLangListOpen)
            }
        
        // The scroll height serves as the open/closed state, because the local flag does not
        // survive between calls.
        if (closeDialog &&
            findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0
        ) {
            showHideListFunction(false)
            return
        }
        
        // preparing data
        val list = availableLanguages
        val lang = globalLanguage

        // The index stays 0 when globalLanguage matches no code, so the first entry keeps its
        // place.
        var selectedIndex = 0
        // Each entry is (label, image resource, codes). A match also sets globalLanguage to the
        // entry's first code; for example, codes [x, y] with globalLanguage y turn it into x.
        list.forEachIndexed { index, triple ->
            triple.third.forEach {
                if (lang == it) {
                    selectedIndex = index
                    globalLanguage = triple.third[0]
                }
            }
        }

        // move the selected language to the front
        val elem = list[selectedIndex]
        // Assumes the list is not empty. The move mutates the shared list, so the order persists
        // across calls and across screen instances.
        list.removeAt(selectedIndex)
        list.add(0, elem)
        selectedIndex = 0

        val langIconView = findViewById<ImageView>(R.id.passbase_item_select_lang_icon)
        val langTxtView = findViewById<TextView>(R.id.passbase_item_select_lang_txt)

        // point of selection action
        val onSetLang = { index: Int ->
            selectedIndex = index
            if (selectedIndex >= 0) {
                try {
                    langIconView.setImageResource(list[selectedIndex].second)
                    langTxtView.text = list[selectedIndex].first

                    val newLang = list[selectedIndex].third[0]
                    globalLanguage = newLang
                    remoteLocalizationManager.downloadLocalization(globalLanguage) {
                        // startActivity runs right away, while finishing this instance is deferred
                        // by delay, so the relaunched copy starts before the old one is closed.
                        intent.putExtra("isRefresh", true)
                        delay {
                            presenter.setRefresh(true)
                            finish()
                            overridePendingTransition(0, 0)
                        }
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    APILog().sendMessage(
                        "StartScreen setLanguageList onSetLang ${e.message}",
                        APILog.APILogType.ERROR
                    )
                }
            }
        }

        val listLinearLayout =
            findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        // Clears the previous rows so repeated calls don't stack duplicates.
        listLinearLayout.removeAllViews()
        val inflater =
            baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        try {
            for (i in list.indices) {
                @SuppressLint("InflateParams")
                val itemView = inflater.inflate(R.layout.country_item_passbase, null)

                listLinearLayout.addView(itemView)
                val imageView = itemView.findViewById<ImageView>(R.id.passbase_country_item_icon)
                val textView = itemView.findViewById<TextView>(R.id.passbase_country_item_text)
                imageView.setImageResource(list[i].second)
                textView.text = list[i].first

                itemView.setOnClickListener {
                    // i is the index in the reordered list, which matches the order of the rows
                    // being built.
                    onSetLang(i)
                    showHideListFunction(false)
                }
            }
        } catch (e: Exception) {
            APILog().sendMessage(
                "StartScreen setLanguageList add item views ${e.message}",
                APILog.APILogType.ERROR
            )
        }

        // After the reorder, index 0 holds the current language.
        langIconView.setImageResource(list[selectedIndex].second)
        langTxtView.text = list[selectedIndex].first
    }
    
    override fun updateAllText() {
        findViewById<TextView>(R.id.passbase_start_screen_text1)
            .setText(R.string.startInfoExplanationTitle)

        findViewById<TextView>(R.id.passbase_start_screen_text2)
            .setText(R.string.startInfoExplanationSubtitle)

        findViewById<ActionButton>(R.id.passbase_start_screen_action)
            .setText(R.string.start)
    }
    
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("StartScreen setProgressValue from $fromProgress to $toProgress")
        // The last argument is false on a language relaunch.
        findViewById<ProgressBar>(R.id.passbase_start_screen_progress).setNewProgress(
            fromProgress, toProgress, !isRefresh
        )
    }
    
    override fun setCustomization() {
        APILog().addToFileLog("StartScreen setCustomization")
        Customizer.setCustomize(this)
        // Registered before setupLogo so that a missing logo can trigger the selector move.
        findViewById<PBToolbarView>(R.id.passbase_start_screen_toolbar).setOnEmptyLogoListener {
            constraintLanguageSelectorInToolbar()
        }
        findViewById<PBToolbarView>(R.id.passbase_start_screen_toolbar).setupLogo(
            apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager
        )
        findViewById<PBToolbarView>(R.id.passbase_start_screen_toolbar)
            .showTitle(!apiCustomization.whiteLabeling)
        overridePendingTransition(0, 0)

        // A language relaunch skips the entry animation.
        if (!isRefresh) {
            router.showAnimationAfterStartAnimation(
                this, R.id.passbase_start_screen_parent
            )
        }
    }
    
    override fun onBackPressed() {
        APILog().addToFileLog("StartScreen onBackPressed called")
        // Back goes through the same presenter.finish as the close button, not the default
        // activity back handling.
        presenter.finish()
    }
    
    override fun constraintLanguageSelectorInToolbar() {
        val parentLayout = findViewById<ConstraintLayout>(R.id.passbase_start_screen_parent)
        // ConstraintSet.clone throws if any child of the layout lacks an id, so children without
        // one get a generated id first.
        for (view in parentLayout.getAllChildren()) {
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
        }
    
        val constraintLayout = findViewById<ConstraintLayout>(R.id.passbase_start_screen_parent)
    
        constraintLayout.let {
            val set = ConstraintSet()
            set.clone(it)
        
            // Only this connection changes: the selector's top is pinned to the toolbar's top with
            // a 12dp margin, and all cloned constraints stay as they were.
            set.connect(
                R.id.passbase_start_screen_language_selector,
                ConstraintSet.TOP,
                R.id.passbase_start_screen_toolbar,
                ConstraintSet.TOP,
                dpToPx(12)
            )
        
            set.applyTo(it)
        }
    }
}
