/*
 * Text view whose every constructor applies the subtitle-scope typeface from the shared
 * customization object, falling back to the default typeface in normal style when none is set.
 */
package com.velvefen.passbase_sdk.ui.custom_view.navigation

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.model.FontScope

class SubtitleTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        val typeface = apiCustomization.getTypefaceByScope(FontScope.SUBTITLE)
        // An explicit NORMAL fallback overrides any bold style set by XML attributes, so
        // unconfigured subtitles always render regular.
        if (typeface == null) setTypeface(null, Typeface.NORMAL)
        else setTypeface(typeface)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        val typeface = apiCustomization.getTypefaceByScope(FontScope.SUBTITLE)
        if (typeface == null) setTypeface(null, Typeface.NORMAL)
        else setTypeface(typeface)
    }

    /**
     * A new constructor must repeat this lookup, or instances built through it keep the XML or
     * theme typeface.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val typeface = apiCustomization.getTypefaceByScope(FontScope.SUBTITLE)
        if (typeface == null) setTypeface(null, Typeface.NORMAL)
        else setTypeface(typeface)
    }
}
