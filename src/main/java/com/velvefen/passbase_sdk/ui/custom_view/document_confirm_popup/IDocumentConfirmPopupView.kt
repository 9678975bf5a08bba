/*
 * Contract for the document confirmation popup. show returns the callback holder to chain actions
 * on, and hide defaults to the non-quick path.
 */
package com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup

import android.graphics.Bitmap
import com.velvefen.passbase_sdk.model.Document

interface IDocumentConfirmPopupView {
    fun show(document: Document, documentImage: Bitmap?): DocumentConfirmPopupView.DialogCallback
    fun hide(quickHide: Boolean = false)
    val callbacks : DocumentConfirmPopupView.DialogCallback
}
