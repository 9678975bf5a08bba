package com.velvefen.passbase_sdk.utils.document_validator

import com.velvefen.passbase_sdk.model.APICompleteVerificationData

/**
 * Returns false for a null or empty list, and also when any single document fails.
 */
interface IDocumentValidator {

    /**
     * Check is upload documents structure valid. Also check document images existing in local
     * storage using [APICompleteVerificationData.imageData] image file path.
     * */
    fun isUploadDocumentsValid(uploadDocuments: List<APICompleteVerificationData>?): Boolean
}
