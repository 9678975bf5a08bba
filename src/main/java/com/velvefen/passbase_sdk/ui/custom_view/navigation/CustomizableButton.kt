/*
 * Applies the button-scope typeface from the shared customization object when constructed; open
 * subclasses inherit it.
 */
package com.velvefen.passbase_sdk.ui.custom_view.navigation

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.model.FontScope

open class CustomizableButton(context: Context, attributes: AttributeSet) : AppCompatButton(context, attributes) {

    init {
        val typeface = apiCustomization.getTypefaceByScope(FontScope.BUTTON)
        // A null family with BOLD selects the platform default typeface in bold when no custom
        // font is configured.
        if (typeface == null) setTypeface(null, Typeface.BOLD)
        else setTypeface(typeface)
    }

}
