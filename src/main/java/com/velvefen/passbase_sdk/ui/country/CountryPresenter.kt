/*
 * Drives a country-picker screen. Once the host activity reaches ON_CREATE, it sets up the view
 * and builds a list of countries with flags, named in globalLanguage, with a block of header
 * countries copied to the front. It then marks which countries can be chosen and picks a starting
 * selection. After that the view calls back to search, select by code, go on or close. countryList
 * and headerCountryList are shared state: the first headerCountryList.size rows of countryList are
 * the header copies, which searchCountry skips. init must run first, because context is lateinit
 * and the list is only filled on ON_CREATE.
 */
package com.velvefen.passbase_sdk.ui.country

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.APILog.APILogType
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.availableLanguages
import com.velvefen.passbase_sdk.data.globalCountry
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.toLowerCaseA
import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.model.Vibration
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

internal class CountryPresenter(private val screenView: CountryView) {

    /**
     * Index into countryList of the selected row. goToNextScreen reads it directly, so it throws
     * if the list is empty.
     */
    private var currentCountryIndex = 0
    private var countryList = mutableListOf<Country>()
    /**
     * Starting header codes. readCountryList reorders, narrows and trims them, and afterwards they
     * match the header rows at the front of countryList, in the same order.
     */
    private var headerCountryList = mutableListOf("de", "gb", "us", "fr", "es")
    private lateinit var context: AppCompatActivity

    fun init(context: AppCompatActivity, acceptedCountries: Array<String>) {
        this.context = context
        // If the activity is already created, the lifecycle library replays ON_CREATE to this new
        // observer, so start still runs.
        context.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.previousProgress, router.currentProgress)
                screenView.initScreen()
                screenView.setCustomization()
                readCountryList(acceptedCountries)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
    }

    fun goToNextScreen() {
        // Only an available country moves the flow on. Otherwise the choice is logged as an error,
        // the phone vibrates, and the screen stays.
        if (countryList[currentCountryIndex].isAvailable) {
            apiData.country = countryList[currentCountryIndex].code
            router.nextStep()
        } else {
            APILog().sendMessage("CountryPresenter.goToNextScreen ${countryList[currentCountryIndex].name} isAvailable == ${countryList[currentCountryIndex].isAvailable}", APILogType.ERROR)
            Vibration(context).doubleVibrate()
        }
    }

    private fun readCountryList(acceptedCountries: Array<String>) {

        // globalLanguage is treated as a header country code. "da" puts "dk" first, "en" moves
        // "gb" first, and any other value is moved or added to the front. For example, "fr" gives
        // fr, de, gb, us, es.
        if (globalLanguage == "da") headerCountryList.add(0, "dk")
        else if (globalLanguage == "en") {
            headerCountryList.remove("gb")
            headerCountryList.add(0, "gb")
        }
        else if (headerCountryList.contains(globalLanguage).not()) headerCountryList.add(0, globalLanguage)
        else if (headerCountryList.contains(globalLanguage)) {
            headerCountryList.remove(globalLanguage)
            headerCountryList.add(0, globalLanguage)
        }
        val countries = Country.getCountryFromRaw(context)
        countryList = mutableListOf()


        val localeList: MutableList<Locale> = ArrayList()
        // Setting the JVM-wide default locale makes displayCountry below return names in
        // globalLanguage.
        Locale.setDefault(Locale.forLanguageTag(globalLanguage))
        for (locale in Locale.getAvailableLocales()) {
            if (locale.displayCountry.isNotEmpty()) localeList.add(locale)
        }
        // Keeps the first locale for each country code, so many locales sharing a region give one
        // name source.
        val seen = HashSet<String>()
        val uniqueSources: MutableList<Locale> = ArrayList()
        for (locale in localeList) {
            val key = locale.country.toLowerCaseA()
            if (seen.add(key)) uniqueSources.add(locale)
        }

        // Localized names are used only when some availableLanguages entry lists globalLanguage.
        // Otherwise each country keeps its raw name.
        val countryLanguageList = (if (availableLanguages.firstOrNull { it.third.contains(globalLanguage) } != null) uniqueSources else emptyList()).toMutableList()

        countries.forEach {
            var name = it.name
            val matchingLocale = countryLanguageList.firstOrNull { locale -> locale.country.toLowerCaseA() == it.code }
            if (matchingLocale != null) {
                name = matchingLocale.displayCountry
            }
            countryList.add(Country(name, it.code.toLowerCaseA()))
        }
        if (countryList.size > 1) countryList.sortWith(compareBy<Country> { it.name })

        // The accepted list counts only if its first code exactly equals a listed, lowercase
        // country code. For example, ["DE", "fr"] is dropped whole because "DE" is not "de", and
        // then nothing is narrowed or marked below.
        val acceptedCountriesList = if (acceptedCountries.isNotEmpty()) {
            if (countryList.firstOrNull { it.code == acceptedCountries.first() } != null) {
                acceptedCountries
            } else emptyArray()
        } else emptyArray()

        val filterHeaderCountries = mutableListOf<String>()
        // Narrows the header to accepted codes, keeping header order. This match ignores case,
        // unlike the later availability check.
        if (acceptedCountriesList.isNotEmpty()) {
            headerCountryList.forEach { countryCode ->
                acceptedCountriesList.forEach {
                    if (it.toLowerCaseA() == countryCode.toLowerCaseA()) filterHeaderCountries.add(countryCode)
                }
            }

            headerCountryList = mutableListOf()
            filterHeaderCountries.forEach { headerCountryList.add(it) }
        }

        // Header countries are duplicated at the top of the list; a code with no country, such as
        // a language code, gets no row and is dropped from the header
        headerCountryList.retainAll { code -> countryList.any { it.code == code } }
        // Inserting at each header index builds the block at the front. Header ["gb", "de"] gives
        // gb, de, and then the full sorted list. Each copy is the same Country object as its
        // sorted row, so later iconRes and isAvailable writes apply to both.
        headerCountryList.forEachIndexed { index, countryCode ->
            val countryIndex = countryList.indexOfFirst { it.code == countryCode }
            if (countryIndex >= 0) {
                val country = countryList[countryIndex]
                countryList.add(index, country)
            }
        }

        countryList.forEach {
            // The code "do" looks up the drawable "do_1"; every other code is used as the drawable
            // name.
            val iconName = if (it.code == "do") "do_1" else it.code
            it.iconRes = context.resources.getIdentifier(iconName, "drawable", context.packageName)
        }
        // getIdentifier returns 0 when no drawable exists, so countries without a flag are
        // dropped, header copies and their header codes included.
        countryList = countryList.filter { it.iconRes > 0 }.toMutableList()
        headerCountryList.retainAll { code -> countryList.any { it.code == code } }

        // The match here is exact, so a code must be lowercase to become available.
        if (acceptedCountriesList.isNotEmpty()) {
            countryList.forEach { country ->
                if (acceptedCountriesList.firstOrNull { it == country.code } != null) {
                    country.isAvailable = true
                } else {
                    country.isAvailable = false
                }
            }
        }

        // Only the rows after the header block are sorted again by name. The header block keeps
        // its own order.
        countryList = countryList.subList(0, headerCountryList.size).plus(countryList.subList(headerCountryList.size, countryList.size).sortedWith(compareBy<Country> { it.name })).toMutableList()

        autoSelectCountry()

    }

    private fun autoSelectCountry() {
        currentCountryIndex = 0
        var countryCode = globalLanguage
        // English and the "us" and "gb" values all select "us" unless globalCountry names a listed
        // country, which then wins.
        if (countryCode == "en" || countryCode == "us" || countryCode == "gb") countryCode = "us"

        val countryFromCountryCode = globalCountry ?: ""
        val globalCountryCode = countryFromCountryCode.toLowerCaseA()
        if (globalCountryCode.isBlank().not()) {
            countryList.firstOrNull { it.code == globalCountryCode }?.let {
                countryCode = globalCountryCode
            }
        }

        var wasSelect = false
        // Every row is checked, so the last available match wins. The sorted-list row therefore
        // beats its header copy.
        countryList.forEachIndexed { index, country ->
            if (countryCode.toLowerCaseA() == country.code.toLowerCaseA() && country.isAvailable) {
                currentCountryIndex = index
                wasSelect = true
            }
        }
        // If there is no match, the first available row is chosen. If none is available, the index
        // stays at 0.
        if (!wasSelect) {
            for (i in 0 until countryList.size) {
                if (countryList[i].isAvailable) {
                    currentCountryIndex = i
                    break
                }
            }
        }

        // Handler() binds to the calling thread's looper, here the one dispatching ON_CREATE. The
        // list reaches the view 200 ms later, while setCountry below shows the selection at once.
        // A failure is logged rather than thrown.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                try {
                    screenView.setCountryList(countryList, headerCountryList)
                } catch (e: Exception) {
                    APILog().sendMessage("CountryPresenter method autoSelectCountry screenView.setCountryList(countryList, headerCountryList) ${e.message}", APILogType.ERROR)
                }
            }
        }, 200)
        setCountry(currentCountryIndex)
    }

    private fun setCountry(index: Int) {
        // Negative indexes are ignored. No upper bound is checked.
        if (index < 0) return
        currentCountryIndex = index
        val resIcon = countryList[index].iconRes
        val name = countryList[index].name
        screenView.showCountryInTop(resIcon, name)
    }

    fun setCountry(code: String) {
        // Matches the code as a substring, ignoring case, and the last match wins. For example,
        // "b" matches both "gb" and "bg". With no match, the current selection is shown again.
        countryList.forEachIndexed { index, country ->
            if (country.code.contains(code, true)) currentCountryIndex = index
        }
        setCountry(currentCountryIndex)
    }

    fun searchCountry(typeText: String) {
        // Empty text restores the full list with its header. Otherwise only the non-header rows
        // whose names start with the text, ignoring case, are shown, with no header. For example,
        // "ger" finds "Germany".
        if (typeText.isEmpty()) {
            screenView.setCountryList(countryList, headerCountryList)
        } else {
            val firstIndex = if (headerCountryList.size > 0) headerCountryList.size else 0
            val countriesFilters = countryList.subList(firstIndex, countryList.size).filter { it.name.length >= typeText.length && it.name.substring(typeText.indices).equals(typeText, true) }.toMutableList()
            screenView.setCountryList(countriesFilters, null)
        }
    }

    fun finish() {
        // Closing is left to the router's confirmation flow.
        router.closeConfirmation()
    }
}
