package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.isNeedBack

import java.io.File

data class APIData(
        var apiKey: String = "",
        var userEmail: String? = null,
        var prefillUserEmail: String? = null,
        var country: String = "",
        var identityAccessKey: String? = null,
        var sessionId: String = "",
        var selectedDocument: Document? = null,
        var apiDocData: MutableList<APICompleteVerificationData> = mutableListOf(),
        var consentTimestamp: String? = null,
        var organization: String? = null,
        var metadata: String? = null
) {

    fun isScannedDocsValid(): Boolean {
        if (apiDocData.isEmpty()) {
            return false
        } else if (apiDocData.first().imageData.isEmpty()) {
            return false
        } else {
            // every document must have the page count its type needs, each page on disk
            var isValid = true
            apiDocData.forEach { docData ->
                if (documents.isNeedBack(docData.id)) {
                    val imageDataSize = docData.imageData.size
                    // A two-sided document counts only with more than one page, all present on
                    // disk.
                    isValid = isValid && imageDataSize > 1 && docData.imageData.all {
                        File(it.path).exists()
                    }
                } else {
                    val imageDataSize = docData.imageData.size
                    // A one-sided document must have exactly one page whose file exists.
                    isValid = isValid && imageDataSize == 1 && File(docData.imageData.first().path).exists()
                }
            }
            return isValid
        }
    }

    /**
     * removes document resources from [apiDocData] by [resourceId]
     * @return true if remove successful
     * */
    fun removeDocumentResourceByID(resourceId: String): Boolean {
        // Returns false when no entry has this id.
        return apiDocData.removeAll {
            it.id == resourceId
        }
    }

    /**
     * removes document resources from [apiDocData] by [APICompleteVerificationData.isChosenByUser]
     * @return true if remove successful
     * */
    fun removeDocumentResourceByUserChoose(): Boolean {
        return apiDocData.removeAll {
            it.isChosenByUser
        }
    }

    override fun toString(): String {
        // Prints only these four fields.
        return "apikey $apiKey| email $userEmail| country $country| identityAccessKey $identityAccessKey"
    }
}
