/*
 * Empty callback for a flip animation whose end needs no follow-up.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal object OnGetHighResPhotoNoOp : () -> Unit {
    override fun invoke() {
    }
}
