/*
 * Country step of the flow. The activity reads the accepted country codes from its intent and
 * passes them to a CountryPresenter created in onCreate. It then acts as that presenter's
 * CountryView: list rows, the selected country and progress come in through setCountryList,
 * showCountryInTop and setProgressValue. All user input goes back to the presenter: search text,
 * row taps, continue and close. The back gesture and button go through the shared router.
 */
package com.velvefen.passbase_sdk.ui.country

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.base.BaseActivity
import com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view.PBToolbarView

/**
 * Every listener set here forwards to presenter, so they depend on onCreate having created it
 * first.
 */
internal class CountryScreen : BaseActivity(), CountryView {

    companion object {
        const val TAG = "country"
        private const val INTENT_KEY_ACCEPTED_COUNTRIES = "INTENT_KEY_ACCEPTED_COUNTRIES"

        /**
         * acceptedCountries holds lower-case ISO codes; an empty array accepts every country.
         */
        fun start(context: Context?, acceptedCountries: Array<String>) {
            val intent = Intent(context, CountryScreen::class.java)
            // The same key reads the array back in onCreate; it travels as a String array extra.
            intent.putExtra(INTENT_KEY_ACCEPTED_COUNTRIES, acceptedCountries)
            context?.startActivity(intent)
        }
    }

    /**
     * lateinit: using presenter before onCreate assigns it throws, and every click handler in
     * initScreen uses it.
     */
    private lateinit var presenter: CountryPresenter

    override fun getLayRes() = R.layout.activity_country_passbase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CountryPresenter(this)
        // A missing extra becomes an empty array, which by start's rule accepts every country.
        presenter.init(this, intent.getStringArrayExtra(INTENT_KEY_ACCEPTED_COUNTRIES) ?: arrayOf())
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so coming back to this screen from a later step logs it again.
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        findViewById<PBToolbarView>(R.id.passbase_country_toolbar).apply {
            // The back arrow shows only when the router says a previous step exists; close never
            // pops directly but leaves the decision to presenter.finish().
            showBackButton(router.backButtonRequired())
            setCloseButtonListener {
                APILog().addToFileLog("CountryScreen click on finish")
                presenter.finish()
            }
            setBackButtonListener { onBackPressed() }
        }
        findViewById<ActionButton>(R.id.passbase_country_action).setOnClick {
            APILog().addToFileLog("CountryScreen click on continue")
            presenter.goToNextScreen()
        }
        findViewById<EditText>(R.id.passbase_country_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change sends the whole current text rather than the delta; null becomes an
                // empty query, so clearing the field searches for nothing.
                presenter.searchCountry(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Tapping the selected country opens or closes the search and the list.
        findViewById<View>(R.id.passbase_country_selected).setOnClickListener {
            val list = findViewById<View>(R.id.passbase_country_list_container)
            list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    override fun setCountryList(countries: List<Country>, headerCountries: List<String>?) {
        val container = findViewById<LinearLayout>(R.id.passbase_country_list)
        // Rows are rebuilt from scratch on each call, so a new search result replaces the old list
        // rather than appending to it.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        countries.forEachIndexed { index, country ->
            // A divider closes the header block of likely countries.
            if (headerCountries != null && index == headerCountries.size && index > 0) {
                container.addView(View(this).apply {
                    setBackgroundResource(R.color.passbase_divider)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1))
                })
            }
            // Inflated without a parent, so the item root's XML layout attributes are dropped and
            // addView applies the container's default params.
            val itemView = inflater.inflate(R.layout.country_item_passbase, null)
            itemView.findViewById<ImageView>(R.id.passbase_country_item_icon).setImageResource(country.iconRes)
            itemView.findViewById<TextView>(R.id.passbase_country_item_text).text = country.name
            // Unavailable countries are only dimmed to 40%; they stay clickable and still report
            // their code to presenter.setCountry.
            itemView.alpha = if (country.isAvailable) 1f else 0.4f
            itemView.setOnClickListener { presenter.setCountry(country.code) }
            container.addView(itemView)
        }
    }

    override fun showCountryInTop(iconRes: Int, name: String) {
        findViewById<ImageView>(R.id.passbase_country_selected_icon).setImageResource(iconRes)
        findViewById<TextView>(R.id.passbase_country_selected_text).text = name
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("CountryScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_country_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("CountryScreen setCustomization")
        Customizer.setCustomize(this)
        findViewById<PBToolbarView>(R.id.passbase_country_toolbar).setupLogo(
            apiCustomization.logoUrl, graph.imageLoader, graph.resourceManager
        )
        findViewById<PBToolbarView>(R.id.passbase_country_toolbar).showTitle(!apiCustomization.whiteLabeling)
        // The router runs the entry animation on the parent view once the activity transition has
        // started.
        router.showAnimationAfterStartAnimation(this, R.id.passbase_country_parent)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("CountryScreen onBackPressed called")
        // Back is swallowed entirely when the router forbids it. Otherwise the router steps back
        // before the activity finishes, and the slide animation is reversed.
        if (router.tryOnBackPressed) {
            router.backStep()
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
