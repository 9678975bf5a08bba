/*
 * Try-again choice of the confirm popup; rescans the current document side.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal class HandleNewDocumentSideTryAgain(private val owner: HandleNewDocumentSide) : () -> Unit {
    override fun invoke() {
        owner.microbl.reScanCurrentSide()
    }
}
