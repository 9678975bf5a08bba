/*
 * Declares the consent screen's view calls on top of PassbaseDefaultView; ConsentPresenter uses
 * setLanguageList and setActionBtnEnable.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface ConsentView : PassbaseDefaultView{
    fun initTermViewList()
    fun setLanguageList(closeDialog: Boolean)
    fun setActionBtnEnable(enable: Boolean)
    fun constraintLanguageSelectorInToolbar()
}
