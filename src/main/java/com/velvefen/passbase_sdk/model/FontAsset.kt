package com.velvefen.passbase_sdk.model

import android.graphics.Typeface

import com.velvefen.passbase_sdk.extension.toLowerCaseA

/**
 * Describes a font for one text scope, given by url and family. The typeface starts out null and
 * can be assigned later.
 */
class FontAsset(
    val url: String?,
    val fontFamily: String?,
    val scope: FontScope,
    var typeface: Typeface? = null
) {
    companion object {
        /**
         * Ignores case, so "Title" gives TITLE. Any other name gives null.
         */
        fun getFontScopeByString(name: String): FontScope? {
            return when (name.toLowerCaseA()) {
                "title" -> FontScope.TITLE
                "subtitle" -> FontScope.SUBTITLE
                "button" -> FontScope.BUTTON
                else -> null
            }
        }
    }
}
