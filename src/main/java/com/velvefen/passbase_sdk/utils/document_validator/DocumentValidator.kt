/*
 * Checks a list of upload entries. Each entry's id must match an item in documents, its image
 * count must fit whether that document requires a back side, and each image needs the right side
 * flag and a non-empty path to an existing file. Entries are checked in order, and the first
 * failure is logged as an ERROR through APILog and returns false. Instances come only from
 * create(), since the constructor is private.
 */
package com.velvefen.passbase_sdk.utils.document_validator

import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.Document
import java.io.File

class DocumentValidator private constructor() : IDocumentValidator {

    /**
     * Null or empty input is rejected, and entries with duplicate ids are each checked on their
     * own.
     */
    override fun isUploadDocumentsValid(uploadDocuments: List<APICompleteVerificationData>?): Boolean {
        if (uploadDocuments == null) {
            logError("api documents data is null")
            return false
        }
        if (uploadDocuments.isEmpty()) {
            logError("api documents data is empty")
            return false
        }
        for (uploadDocument in uploadDocuments) {
            val document = documents.find { document -> document.id == uploadDocument.id }
            if (document == null) {
                logError("api documents data with id ${uploadDocument.id} not found")
                return false
            }
            // The count check must come first, because the side checks below read imageData[0] and
            // [1] without bounds checks and rely on there being exactly one or two entries.
            if (!isDocumentFilesCountValid(uploadDocument, document)) {
                return false
            }
            if (document.requiresBackSide && !isImagesForTwoSideDocumentValid(uploadDocument)) {
                return false
            }
            if (!document.requiresBackSide && !isImagesForOneSideDocumentValid(uploadDocument)) {
                return false
            }
        }
        return true
    }

    private fun isDocumentFilesCountValid(
        verificationItem: APICompleteVerificationData,
        document: Document
    ): Boolean {
        // Accepted counts are one image for a one-sided document and two for a document that
        // requires a back side; zero, or three or more, always fail.
        return when (verificationItem.imageData.size) {
            0 -> {
                logError("missed images for document [id = ${verificationItem.id}]")
                false
            }
            1 -> {
                if (document.requiresBackSide) {
                    logError("missed BACK side image for document [id = ${verificationItem.id}]")
                    false
                } else {
                    true
                }
            }
            2 -> {
                if (document.requiresBackSide) {
                    true
                } else {
                    logError("too much images (${verificationItem.imageData.size}) for document [id = ${verificationItem.id}]")
                    false
                }
            }
            else -> {
                logError("too much images (${verificationItem.imageData.size}) for document [id = ${verificationItem.id}]")
                false
            }
        }
    }

    private fun isImagesForTwoSideDocumentValid(verificationItem: APICompleteVerificationData): Boolean {
        val imageData0: APIImageData = verificationItem.imageData[0]
        val imageData1: APIImageData = verificationItem.imageData[1]
        if (imageData0.isBackSide && imageData1.isBackSide) {
            logError("missed FRONT side image for document [id = ${verificationItem.id}]")
            return false
        }
        if (!imageData0.isBackSide && !imageData1.isBackSide) {
            logError("missed BACK side image for document [id = ${verificationItem.id}]")
            return false
        }
        // By this point exactly one image is flagged as back side, so the two can arrive in either
        // order; for example, [back, front] gives front = imageData[1].
        val frontSideImage = if (imageData0.isBackSide) imageData1 else imageData0
        val backSideImage = if (imageData0.isBackSide) imageData0 else imageData1
        // An empty path gets its own message before the file lookup.
        if (frontSideImage.path.isEmpty()) {
            logError("missed FRONT side image path for document [id = ${verificationItem.id}]")
            return false
        }
        if (!File(frontSideImage.path).exists()) {
            logError("FRONT side image file does not exist for document [id = ${verificationItem.id}]")
            return false
        }
        if (backSideImage.path.isEmpty()) {
            logError("missed BACK side image path for document [id = ${verificationItem.id}]")
            return false
        }
        if (!File(backSideImage.path).exists()) {
            logError("BACK side image file does not exist for document [id = ${verificationItem.id}]")
            return false
        }
        return true
    }

    private fun isImagesForOneSideDocumentValid(verificationItem: APICompleteVerificationData): Boolean {
        // A one-sided document passes only if its single image is not flagged as back side.
        val image = verificationItem.imageData[0]
        if (image.isBackSide) {
            logError("missed FRONT side image for document [id = ${verificationItem.id}]")
            return false
        }
        if (image.path.isEmpty()) {
            logError("missed FRONT side image path for document [id = ${verificationItem.id}]")
            return false
        }
        if (!File(image.path).exists()) {
            logError("FRONT side image file does not exist for document [id = ${verificationItem.id}]")
            return false
        }
        return true
    }

    private fun logError(error: String) {
        // Messages are prefixed with the runtime class's simple name, and a new APILog is created
        // for each message.
        val logMessage = "${this::class.java.simpleName} Upload documents validation error: $error"
        APILog().sendMessage(logMessage, APILog.APILogType.ERROR)
    }

    companion object {
        /**
         * This is the only way to get an instance; each call returns a new validator.
         */
        fun create(): DocumentValidator {
            return DocumentValidator()
        }
    }
}
