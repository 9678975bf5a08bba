package com.velvefen.passbase_sdk.model

import android.content.Context
import com.velvefen.passbase_sdk.R
import org.json.JSONArray

/**
 * code is a lower-case ISO-3166 alpha-2 code.
 */
class Country(val name: String, val code: String) {
    var iconRes: Int = 0
    var isAvailable: Boolean = true

    companion object {
        /**
         * Reads the country list (a JSON array of {"code", "name"}) from the raw resource.
         */
        fun getCountryFromRaw(context: Context): List<Country> {
            val text = context.resources.openRawResource(R.raw.countries).bufferedReader().use { it.readText() }
            val json = JSONArray(text)
            return (0 until json.length()).map {
                val item = json.getJSONObject(it)
                Country(item.getString("name"), item.getString("code"))
            }
        }
    }
}
