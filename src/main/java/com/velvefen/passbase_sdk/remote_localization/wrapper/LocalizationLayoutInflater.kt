/*
 * A layout inflater that wraps any Factory2 set on it in WrapperFactory2. It resolves bare view
 * tag names against the android.widget and android.webkit packages before falling back to the
 * default lookup.
 */
package com.velvefen.passbase_sdk.remote_localization.wrapper

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

internal class LocalizationLayoutInflater(val original: LayoutInflater, val newContext: Context) :
    LayoutInflater(original, newContext) {

    private val availablePrefix = listOf("android.widget.", "android.webkit.")

    override fun cloneInContext(newContext: Context?): LayoutInflater {
        // A clone keeps the first inflater as its source, and newContext must not be null.
        return LocalizationLayoutInflater(original, newContext!!)
    }

    override fun setFactory2(factory: Factory2?) {
        // A factory that is already wrapped is passed through as it is, so the wrapping never
        // nests.
        when (factory) {
            null -> super.setFactory2(factory)
            is WrapperFactory2 -> super.setFactory2(factory)
            else -> super.setFactory2(WrapperFactory2(factory))
        }
    }

    override fun onCreateView(name: String, attrs: AttributeSet?): View {
        var view: View? = null
        // The loop does not stop at the first match, so a class found under a later prefix would
        // replace an earlier view.
        for (each in availablePrefix) {
            try {
                view = createView(name, each, attrs)
            } catch (ignored: ClassNotFoundException) {
            }
        }
        // This runs when neither prefix names a loadable class.
        if (view == null) {
            view = super.onCreateView(name, attrs)
        }
        return view
    }
}
