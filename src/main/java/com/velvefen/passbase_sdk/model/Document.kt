package com.velvefen.passbase_sdk.model

import android.content.Context

import androidx.annotation.StringRes

/**
 * Describes one document type. Its constructor parameters are exposed under other property names,
 * such as useIdCardCropper read as requiresBackSide and gradientBg as the mutable
 * requiresManualScan.
 */
class Document(
    val id: String,
    placeHolderFront: Int,
    placeHolderBack: Int,
    useIdCardCropper: Boolean,
    frontOnly: Boolean,
    @StringRes title: Int,
    var canBeSelected: Boolean,
    gradientBg: Boolean,
    var isChosenByUser: Boolean = false
) {
    val iconResDropdown = placeHolderFront
    val iconResDropdownDark = placeHolderBack
    val requiresBackSide = useIdCardCropper
    val hasBigOverlayFrame = frontOnly
    @StringRes val stringRes = title
    var requiresManualScan = gradientBg

    /**
     * The title resource is resolved through the given context's resources.
     */
    fun name(context: Context): String {
        return context.getString(stringRes)
    }
}
