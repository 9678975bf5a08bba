/*
 * Returns the first check whose id matches the given id, or null when none matches.
 */
package com.velvefen.passbase_sdk.extension

import com.velvefen.passbase_sdk.model.IdentityDocumentCheck

fun List<IdentityDocumentCheck>.getObjectById(id: String): IdentityDocumentCheck? {
    for (item in this) {
        if (item.id == id) {
            return item
        }
    }
    return null
}
