package com.velvefen.passbase_sdk.utils

import android.content.Context
import java.io.File

/**
 * Files the SDK records live in one folder under filesDir.
 */
object FileUtils {
    private const val FOLDER = "sdk_files"

    private fun folder(context: Context): File = File(context.filesDir, FOLDER).apply { mkdirs() }

    /**
     * Creates a new, uniquely named empty file with the given extension.
     */
    fun createFile(context: Context, extension: String): File {
        return File.createTempFile("file_", ".$extension", folder(context))
    }

    fun clearFiles(context: Context) {
        folder(context).listFiles()?.forEach { it.delete() }
    }
}
