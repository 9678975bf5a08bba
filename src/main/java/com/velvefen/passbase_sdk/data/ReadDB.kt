package com.velvefen.passbase_sdk.data

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

// Reads the whole file as one string (line breaks dropped); passes null on any failure.
internal fun readDB(file: File, onRead: (text: String?) -> Unit) {
    try {
        val stringBuilder = StringBuilder()
        BufferedReader(FileReader(file)).use { br ->
            var line = br.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = br.readLine()
            }
            br.close()
        }
        // An exception thrown by onRead itself is also caught, so onRead then runs a second time
        // with null.
        onRead(stringBuilder.toString())
    } catch (e: Exception) {
        onRead(null)
    }
}
