/*
 * Provides lenient JSON getters. Each one returns the value when the key or index exists and can
 * be read as the requested type. Otherwise it returns the given default, or null when there is
 * none. Lookup exceptions are caught and logged as warnings.
 */
package com.velvefen.passbase_sdk.extension

import com.velvefen.passbase_sdk.data.APILog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike the other getters, this one swallows failures without logging them.
 */
fun JSONObject.getSafeObject(field: String): JSONObject? {
    var result: JSONObject? = null
    try {
        if (has(field)) {
            result = this.getJSONObject(field)
        }
    } catch (e: Exception) {

    }
    return result
}

fun JSONObject.getSafeArrayObject(field: String): JSONArray? {
    var result: JSONArray? = null
    try {
        if (has(field)) {
            result = this.getJSONArray(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getSafeArrayObject $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}

fun JSONObject.getSafeString(field: String): String? {
    var result: String? = null
    try {
        if (has(field)) {
            result = this.getString(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getSafeString $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}

/**
 * A missing key returns def. A present key whose read fails also leaves def in place.
 */
fun JSONObject.getSafeString(field: String, def: String): String {
    var result: String = def
    try {
        if (has(field)) {
            result = this.getString(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getSafeString $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}

fun JSONArray.getSafeString(index: Int, def: String? = null): String? {
    var result: String? = def
    try {
        // An index past the end returns def, for example index 2 in a two-element array. A failed
        // read, such as a negative index, returns null instead of def.
        if (index <= this.length() - 1) {
            result = this.getString(index)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONArray.getSafeString $this| ${e.message}", APILog.APILogType.WARNING)
        result = null
    }
    return result
}

fun JSONObject.getSafeBoolean(field: String, def: Boolean): Boolean {
    var result: Boolean = def
    try {
        if (has(field)) {
            result = this.getBoolean(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getSafeBoolean $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}

/**
 * When no default is given, a missing key returns null.
 */
fun JSONObject.getSafeDouble(field: String, def: Double? = null): Double? {
    var result: Double? = def
    try {
        if (has(field)) {
            result = this.getDouble(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getSafeDouble $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}

fun JSONObject.getSafeLong(field: String): Long? {
    var result: Long? = null
    try {
        if (has(field)) {
            result = this.getLong(field)
        }
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getLng $field| ${e.message}", APILog.APILogType.WARNING)
    }
    return result
}
