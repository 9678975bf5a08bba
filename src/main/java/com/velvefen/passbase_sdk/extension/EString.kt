/*
 * String helpers for email checking, lowercasing, hex color parsing, and sending text to the API
 * log. The color parser accepts hex with or without a leading hash and with or without a trailing
 * alpha pair, and returns null on any failure.
 */
package com.velvefen.passbase_sdk.extension

import android.graphics.Color
import android.util.Patterns

import com.velvefen.passbase_sdk.data.APILog

internal fun String.isValidEmail(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

internal fun String.toLowerCaseA(): String {
    return toLowerCase()
}

/**
 * For "12ab34", the steps give "#12ab34", then "#12ab34ff", then "#ff12ab34" for Color.parseColor,
 * because that method expects alpha first.
 */
internal fun String.fromHEXtoColorInt(): Int? {
    return try {
        // An empty string makes first() throw, which is caught below, so the result is null.
        val hexWithHash = if (this.first() == '#')
            this
        else
            "#$this"
        val colorString = if (hexWithHash.length < 8) {
            //color doesn't have alpha channel, add it
            hexWithHash + "ff"
        } else {
            hexWithHash
        }
        //Alpha goes first for Color.parseColor, so we change 000000ff -> ff000000
        val colorStringWithAlpha = "#" + colorString.substring(7,9)+colorString.substring(1,7)
        val color = Color.parseColor(colorStringWithAlpha)
        APILog().addToFileLog("fromHEXtoColorInt from $this to ${color}")
        color
    } catch (e: Exception) {
        APILog().sendMessage("fromHEXtoColorInt from $this error ${e.message}", APILog.APILogType.WARNING)
        null
    }
}

internal fun String.sendApiLog(type: APILog.APILogType = APILog.APILogType.DEBUG) {
    APILog().sendMessage(this, type)
}

internal fun String.sendApiFileLog() {
    APILog().addToFileLog(this)
}
