/*
 * Turns verification data into multipart form parts, plus a map of the same names for logging in
 * which file parts show only their file name. Null or blank text values are skipped. Each
 * document's list index i groups its type, images and OCR text under resources[i].
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Builds the form parts of POST /identities. A null body means a text part.
 */
class APIMapper {

    fun mapCompleteVerification(
        email: String?,
        identityAccessKey: String?,
        country: String?,
        imageData: List<APICompleteVerificationData>
    ): Pair<List<Triple<String, String, RequestBody?>>, Map<String, String>> {
        val parts = mutableListOf<Triple<String, String, RequestBody?>>()
        val log = mutableMapOf<String, String>()
        val addText = { name: String, value: String? ->
            if (!value.isNullOrBlank()) {
                parts.add(Triple(name, value, null))
                log[name] = value
            }
        }
        addText("email", email)
        addText("identity_access_key", identityAccessKey)
        addText("country", country)
        // With two documents, the parts run resources[0][type], resources[0][front_image], and so
        // on, then resources[1][...], in list order. An image marked as a back side goes under
        // back_image.
        imageData.forEachIndexed { i, doc ->
            addText("resources[$i][type]", doc.id)
            doc.imageData.forEach { image ->
                val name = "resources[$i][${if (image.isBackSide) "back_image" else "front_image"}]"
                // Each image is declared image/png, and OkHttp reads the file only when the body
                // is written.
                parts.add(Triple(name, image.name, RequestBody.create(MediaType.parse("image/png"), File(image.path))))
                log[name] = image.name
            }
            addText("resources[$i][ocr_data]", doc.ocrData)
        }
        // MultipartBody needs at least one part.
        if (parts.isEmpty()) parts.add(Triple("country", country.orEmpty(), null))
        return Pair(parts, log)
    }
}
