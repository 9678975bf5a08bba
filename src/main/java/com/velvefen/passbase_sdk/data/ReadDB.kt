package com.velvefen.passbase_sdk.data

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

// Reads the whole file as one string (line breaks dropped); passes null on any read failure.
internal fun readDB(file: File, onRead: (text: String?) -> Unit) {
    val text = try {
        val stringBuilder = StringBuilder()
        BufferedReader(FileReader(file)).use { br ->
            var line = br.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = br.readLine()
            }
            br.close()
        }
        stringBuilder.toString()
    } catch (e: Exception) {
        null
    }
    // Called once, outside the try, so an exception thrown by onRead itself is not taken for a
    // read failure.
    onRead(text)
}
