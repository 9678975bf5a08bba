/*
 * Delegates view creation to another Factory2, then overwrites the text of each created TextView,
 * or the hint of each EditText, with the value of its android:text or android:hint attribute.
 * Resource references are resolved through context.getString, which reads from the context's
 * resources, so a LocalizationResourceWrapper there can supply remote text.
 */
package com.velvefen.passbase_sdk.remote_localization.wrapper

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

internal class WrapperFactory2(private val origin: LayoutInflater.Factory2) : LayoutInflater.Factory2 {

    companion object {
        private const val IDENTIFIER_TYPE_ATTR = "attr"
        private const val PACKAGE_NAME_ANDROID = "android"
        private const val SCHEME_ANDROID = "http://schemas.android.com/apk/res/android"
        private const val PARAM_TEXT = "text"
        private const val PARAM_HINT = "hint"
    }

    /**
     * This overload only delegates, and text replacement happens in the parent-aware overload
     * below.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return origin.onCreateView(name, context, attrs)
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        val view = origin.onCreateView(parent, name, context, attrs)
        // EditText is a TextView subclass, so it is matched first and gets only its hint set. A
        // null view matches no branch and is returned as it is.
        when (view) {
            is EditText -> {
                view.hint = getText(context, PARAM_HINT, attrs)
            }
            is TextView -> {
                // A layout without the attribute yields null here, which leaves the view with
                // empty text.
                view.text = getText(context, PARAM_TEXT, attrs)
            }
        }
        return view
    }

    private fun getText(context: Context, name: String, attrs: AttributeSet): String? {
        return try {
            // Looks up the framework attr id and reads its entry name back, for example "hint"
            // maps to "hint".
            val identifier = context.resources.getIdentifier(name, IDENTIFIER_TYPE_ATTR, PACKAGE_NAME_ANDROID)
            val resourceEntryName = context.resources.getResourceEntryName(identifier)

            // The default of -1 marks a literal or missing attribute, and in that case the raw
            // value, or null, is returned.
            val attributeResourceValue: Int = attrs.getAttributeResourceValue(SCHEME_ANDROID, resourceEntryName, -1)
            if (attributeResourceValue > 0) {
                context.getString(attributeResourceValue)
            } else {
                attrs.getAttributeValue(SCHEME_ANDROID, resourceEntryName)
            }
        } catch (e: Resources.NotFoundException) {
            // When the framework attr or the referenced string is not found, a fixed placeholder
            // text is returned instead of an exception.
            e.printStackTrace()
            "res_not_found"
        }
    }
}
