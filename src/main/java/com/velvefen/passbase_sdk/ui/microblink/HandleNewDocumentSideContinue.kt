/*
 * Continue choice of the confirm popup. A back-sided document still on its first side moves to the
 * second side and switches to manual scanning. Otherwise it finishes with docJson.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal class HandleNewDocumentSideContinue(private val owner: HandleNewDocumentSide) : () -> Unit {
    override fun invoke() {
        if (owner.microbl.doc.requiresBackSide && owner.microbl.mCurrentCombinedSide == Microbl.CombinedSide.FIRST_SIDE) {
            owner.microbl.mCurrentCombinedSide = Microbl.CombinedSide.SECOND_SIDE
            owner.microbl.scanManually()
        } else {
            owner.microbl.finishWithResult(owner.docJson.toString())
        }
    }
}
