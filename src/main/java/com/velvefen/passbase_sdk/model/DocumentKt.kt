/*
 * Looks up Documents in an array by id, ignoring case, with the first match winning. The selection
 * helper keeps at most one document marked as chosen.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context

import com.velvefen.passbase_sdk.extension.toLowerCaseA

internal fun Array<Document>.isNeedBack(id: String?): Boolean {
    this.forEach {
        // A null id never matches, so the result is false or null.
        if (it.id.toLowerCaseA() == id?.toLowerCaseA())
            return it.requiresBackSide
    }
    return false
}

internal fun Array<Document>.getName(context: Context, id: String?): String? {
    this.forEach {
        if (it.id.toLowerCaseA() == id?.toLowerCaseA())
            return it.name(context)
    }
    return null
}

internal fun Array<Document>.setUserChooseDocument(id: String) {
    this.forEach {
        it.isChosenByUser = false
    }
    // If no id matches, every document is left unchosen.
    this.firstOrNull { it.id.toLowerCaseA() == id.toLowerCaseA() }?.isChosenByUser = true
}
