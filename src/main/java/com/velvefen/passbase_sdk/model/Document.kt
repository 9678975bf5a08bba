package com.velvefen.passbase_sdk.model

import android.content.Context

import androidx.annotation.StringRes

internal class Document(
    val id: String,
    val iconResDropdown: Int,
    val iconResDropdownDark: Int,
    val requiresBackSide: Boolean,
    val hasBigOverlayFrame: Boolean,
    @StringRes val stringRes: Int,
    var canBeSelected: Boolean,
    var requiresManualScan: Boolean,
    var isChosenByUser: Boolean = false
) {
    /**
     * The label comes from the given context, so it follows that context's locale and resources.
     */
    fun name(context: Context): String {
        return context.getString(stringRes)
    }
}
