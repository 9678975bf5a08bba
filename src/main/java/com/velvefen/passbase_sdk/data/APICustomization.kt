/*
 * Holds UI customization parsed from a settings JSON string, with fallback colors for an absent
 * main or button color. Fonts are looked up by scope, and the input text color comes from an app
 * color resource.
 */
package com.velvefen.passbase_sdk.data

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.model.FontAsset
import com.velvefen.passbase_sdk.model.FontScope

data class APICustomization(
        var mainColor: Int? = null,
        var buttonColor: Int? = null,
        var animationColor: Int? = null,
        var fontAssets: List<FontAsset> = listOf(),
        var logoUrl: String? = null,
        var whiteLabeling: Boolean = false
) {

    /**
     * Replaces every field with the parsed values, so settings absent from the JSON clear earlier
     * ones.
     */
    fun setCustomizationData(json: String?, context: Context?) {
        val customization = Parse.getMainSettings(json)
        mainColor = customization.mainColor ?: Color.rgb(0, 69, 255)
        buttonColor = customization.buttonColor ?: Color.WHITE
        animationColor = customization.animationColor
        logoUrl = customization.logoUrl
        fontAssets = customization.fontAssets
        whiteLabeling = customization.whiteLabeling
    }

    fun getInputTextColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.text_input)
    }

    fun getTypefaceByScope(scope: FontScope): Typeface? {
        // The first asset with a matching scope wins; no match gives null.
        return fontAssets.find { it.scope == scope }?.typeface
    }
}
