/*
 * Screen operations that StartScreen implements: language list visibility, text refresh and
 * language selector placement.
 */
package com.velvefen.passbase_sdk.ui.start_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface StartView : PassbaseDefaultView {
    fun hideLanguageList()
    fun showLanguageList()
    fun setLanguageList(closeDialog: Boolean)
    fun updateAllText()
    fun constraintLanguageSelectorInToolbar()
}
