/*
 * Distinguishes the front and back faces of a scanned document.
 */
package com.velvefen.passbase_sdk.ui.microblink_manual

enum class DocumentSide {
    FRONT_SIDE, BACK_SIDE
}
