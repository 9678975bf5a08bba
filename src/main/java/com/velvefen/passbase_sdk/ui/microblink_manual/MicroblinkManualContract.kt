/*
 * Defines the view, presenter and navigator roles of the manual document capture screen. The
 * activity takes implementations of all three from the shared graph, and the navigator has the
 * hosting activity assigned before it is used.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.ui.base.presenter.IBasePresenter
import com.velvefen.passbase_sdk.ui.base.view.IBaseView
import com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup.DocumentConfirmPopupView

object MicroblinkManualContract {

    interface IMicroblinkManualView : IBaseView {
        fun startCameraPreview()
        fun showScanButton(show: Boolean)
        fun enableScanButton(enabled: Boolean)
        fun showBackSideAnimation()
        fun showTorchButton(torchEnabled: Boolean)
        fun setActionMessage(message: String)
        /**
         * Shows the confirm popup for the document and an image that may be null, and returns that
         * popup's DialogCallback.
         */
        fun showConfirmDialog(document: Document, image: Bitmap?): DocumentConfirmPopupView.DialogCallback
    }

    interface IMicroblinkManualPresenter : IBasePresenter {

        fun capture()
        fun back()
        fun torch()
        fun setDocumentId(docID: String?)
    }

    interface IMicroblinkManualNavigator {
        /**
         * Hosting activity that the navigator finishes and routes from; the activity assigns it
         * during dependency setup.
         */
        var activity: AppCompatActivity
        fun showUploadAnimation()
        fun nextScreen()
        fun closeScreen()
    }
}
