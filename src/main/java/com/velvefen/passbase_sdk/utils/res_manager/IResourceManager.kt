package com.velvefen.passbase_sdk.utils.res_manager

import androidx.annotation.StringRes
import java.io.File

interface IResourceManager {
    fun getString(@StringRes id: Int): String

    /**
     * Duration in ms, 0 if it can't be read.
     */
    fun getVideoFileDuration(file: File): Long
}
