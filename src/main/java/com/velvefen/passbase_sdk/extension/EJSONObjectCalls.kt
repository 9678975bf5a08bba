/*
 * Each function forwards its arguments unchanged to the matching extension, so null results and
 * defaults follow that extension.
 */
package com.velvefen.passbase_sdk.extension

import org.json.JSONArray
import org.json.JSONObject

// Plain-function forms of the JSON and colour extensions, as Parse calls them.
fun getSafeObject(json: JSONObject, field: String): JSONObject? = json.getSafeObject(field)
fun getSafeArrayObject(json: JSONObject, field: String): JSONArray? = json.getSafeArrayObject(field)
fun getSafeString(json: JSONObject, field: String): String? = json.getSafeString(field)
fun getSafeString(json: JSONObject, field: String, def: String): String = json.getSafeString(field, def)
fun getSafeString(json: JSONArray, index: Int): String? = json.getSafeString(index)
fun getSafeBoolean(json: JSONObject, field: String, def: Boolean): Boolean = json.getSafeBoolean(field, def)
fun getSafeDouble(json: JSONObject, field: String): Double? = json.getSafeDouble(field)
/**
 * Returns null for an unparseable string rather than throwing, because the extension catches the
 * error and logs a warning.
 */
internal fun fromHEXtoColorInt(hex: String): Int? = hex.fromHEXtoColorInt()
