package com.velvefen.passbase_sdk.model

/**
 * Holds one verification result: an id, its images, its OCR text and a user-selection flag.
 * Equality and hashing cover all four fields, while toString prints all but the flag.
 */
data class APICompleteVerificationData(
    var id: String,
    var imageData: MutableList<APIImageData> = mutableListOf(),
    var ocrData: String = "",
    var isChosenByUser: Boolean = false
) {
    override fun toString(): String {
        return "id: $id, " +
                "imageData: $imageData, " +
                "ocrData: $ocrData"
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is APICompleteVerificationData &&
                id == other.id &&
                imageData == other.imageData &&
                ocrData == other.ocrData &&
                isChosenByUser == other.isChosenByUser
    }

    /**
     * Combines the fields with the usual multiplier of 31, counting the flag as 1 or 0, so equal
     * objects hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + imageData.hashCode()
        result = 31 * result + ocrData.hashCode()
        result = 31 * result + (if (isChosenByUser) 1 else 0)
        return result
    }
}
