package com.velvefen.passbase_sdk.ui.microblink

import android.graphics.Bitmap
import com.velvefen.passbase_sdk.extension.rotate
import org.json.JSONObject

/**
 * @param documentTypeExists - if false, asks for confirmation
 * of the captured document
 */
internal class HandleNewDocumentSide(
    val microbl: Microbl,
    private val documentTypeExists: Boolean,
    val docJson: JSONObject
) : (Bitmap) -> Unit {
    /**
     * bitmap is rotated only for the popup; docJson is what gets returned.
     */
    override fun invoke(bitmap: Bitmap) {
        if (!documentTypeExists) {
            microbl.documentConfirmPopupView.show(microbl.doc, bitmap.rotate())
                .onContinue(
                    HandleNewDocumentSideContinue(this)
                )
                .onTryAgain(HandleNewDocumentSideTryAgain(this))
        } else if (microbl.doc.requiresBackSide && microbl.mCurrentCombinedSide == Microbl.CombinedSide.FIRST_SIDE) {
            // Back side still needed: it is scanned without a confirmation popup.
            microbl.startScanSecondSide()
        } else {
            // Scanning pauses first; the result is returned only if checkScannedDoc accepts
            // docJson.
            microbl.pauseScanning()
            if (microbl.checkScannedDoc(docJson)) microbl.finishWithResult(docJson.toString())
        }
    }
}
