/*
 * Serializable record of a document check's id and type, with a selection flag that defaults to
 * true.
 */
package com.velvefen.passbase_sdk.model

import java.io.Serializable

class IdentityDocumentCheck(
    var id: String = "",
    var type: String = "",
    var isSelect: Boolean = true
) : Serializable
