/*
 * Screen callbacks the presenter uses to draw the check list, toggle the upload state, place the
 * tip and show errors.
 */
package com.velvefen.passbase_sdk.ui.reusable_resource

import com.velvefen.passbase_sdk.model.IdentityDocumentCheck
import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface IdentityDocumentCheckView: PassbaseDefaultView {
    fun showReusableList(list: List<IdentityDocumentCheck>)
    fun showUpload()
    fun hideUpload()
    fun showTip(index: Int)
    fun hideTip()
    fun showErrorScreen()
}
