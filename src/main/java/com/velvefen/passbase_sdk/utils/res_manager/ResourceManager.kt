/*
 * Gives strings, video durations and the selfie settings from the context it was created with. A
 * video duration is read from the file's metadata in ms.
 */
package com.velvefen.passbase_sdk.utils.res_manager

import android.content.Context
import android.media.MediaMetadataRetriever
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.model.SelfieSettings
import java.io.File

class ResourceManager private constructor(private val context: Context) : IResourceManager {

    override fun getString(id: Int): String {
        return context.getString(id)
    }

    override fun getVideoFileDuration(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // A missing duration or one that is not a number gives 0, the same as a file that
            // cannot be opened.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // The retriever is released on every path, including after an exception.
            retriever.release()
        }
    }

    /**
     * Settings for the selfie video challenges, from the raw selfie_settings file.
     */
    fun getSelfieSettings(): SelfieSettings? {
        // The whole raw resource is read as text and use closes the reader before the text is
        // parsed.
        val text = context.resources.openRawResource(R.raw.selfie_settings).bufferedReader().use { it.readText() }
        return SelfieSettings.getSelfieSettingsFromRaw(text)
    }

    companion object {
        fun create(context: Context): ResourceManager {
            return ResourceManager(context)
        }
    }
}
