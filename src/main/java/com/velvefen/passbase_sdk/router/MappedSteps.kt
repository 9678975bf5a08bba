package com.velvefen.passbase_sdk.router

import com.velvefen.passbase_sdk.model.IdentityDocumentCheck

/**
 * Steps from the API: step tag to its resource types, in API order, plus the reusable documents.
 */
class MappedSteps {
    var apiStep: MutableMap<String, MutableList<String>> = LinkedHashMap()
    val identityDocumentCheck: MutableList<IdentityDocumentCheck> = mutableListOf()
}
