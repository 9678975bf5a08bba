package com.velvefen.passbase_sdk.ui.country

import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface CountryView : PassbaseDefaultView {
    /**
     * With headerCountries, the first headerCountries.size rows are the header block.
     */
    fun setCountryList(countries: List<Country>, headerCountries: List<String>?)
    fun showCountryInTop(iconRes: Int, name: String)
}
