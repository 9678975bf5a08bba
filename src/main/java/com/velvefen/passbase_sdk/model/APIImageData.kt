package com.velvefen.passbase_sdk.model

/**
 * name is the file name used for the upload.
 */
data class APIImageData(val path: String, val isBackSide: Boolean, val name: String)
