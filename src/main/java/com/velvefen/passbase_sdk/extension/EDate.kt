/*
 * Formats a Date as ISO-8601 in UTC with milliseconds and a literal Z, building a new formatter on
 * each call.
 */
package com.velvefen.passbase_sdk.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.toStringInISO8601(): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(this)
}
