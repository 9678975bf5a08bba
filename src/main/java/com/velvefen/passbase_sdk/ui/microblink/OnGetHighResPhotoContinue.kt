/*
 * Continue choice for a confirmed photo. A back-sided document with at most one stored image, e.g.
 * just the front, plays the flip animation and shows the hint. Otherwise scanning finishes.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal class OnGetHighResPhotoContinue(private val owner: OnGetHighResPhoto) : () -> Unit {
    override fun invoke() {
        if (owner.microbl.doc.requiresBackSide && owner.microbl.resultHighResImagesDocs.size <= 1) {
            owner.microbl.showFrontToBackAnimation(
                OnGetHighResPhotoNoOp
            )
            owner.microbl.showHint(true)
        } else {
            owner.microbl.finishWithResult()
        }
    }
}
