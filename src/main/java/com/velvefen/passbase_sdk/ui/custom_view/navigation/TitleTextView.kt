/*
 * Text view whose every constructor applies the title-scope typeface from the shared customization
 * object, falling back to the default typeface in bold when none is configured.
 */
package com.velvefen.passbase_sdk.ui.custom_view.navigation

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.model.FontScope

class TitleTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        val typeface = apiCustomization.getTypefaceByScope(FontScope.TITLE)
        // With no custom title font, a null family and BOLD give the platform default in bold.
        if (typeface == null) setTypeface(null, Typeface.BOLD)
        else setTypeface(typeface)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes){
        val typeface = apiCustomization.getTypefaceByScope(FontScope.TITLE)
        if (typeface == null) setTypeface(null, Typeface.BOLD)
        else setTypeface(typeface)
    }

    /**
     * Any added constructor needs this same block, since the lookup is not shared between
     * constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        val typeface = apiCustomization.getTypefaceByScope(FontScope.TITLE)
        if (typeface == null) setTypeface(null, Typeface.BOLD)
        else setTypeface(typeface)
    }
}
