package com.velvefen.passbase_sdk.data

import android.content.Context
import java.io.File

/**
 * A stored log file; the id is its file name.
 */
class LocalLog(val id: String)

/**
 * File based storage: the last settings response and a folder of stored logs.
 */
class LocalDB(context: Context) {
    private val customizationFile = File(context.filesDir, "sdk_customization.json")
    private val logDir = File(context.filesDir, "sdk_logs")

    fun readFileForCustomization(onRead: (String?) -> Unit) {
        readDB(customizationFile, onRead)
    }

    fun saveFileForCustomization(json: String?) {
        json?.let { customizationFile.writeText(it) }
    }

    fun readOldLog(onRead: (List<LocalLog>) -> Unit) {
        onRead(logDir.listFiles()?.map { LocalLog(it.name) } ?: listOf())
    }

    fun removeLog(id: String) {
        File(logDir, id).delete()
    }
}
