/*
 * Wraps a context so that resource text lookups go through LocalizationResourceWrapper and layout
 * inflation goes through a LocalizationLayoutInflater bound to this wrapper, which lets inflated
 * views pick up remote strings.
 */
package com.velvefen.passbase_sdk.remote_localization.wrapper

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.LayoutInflater
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager

class LocalizationContextWrapper(
    context: Context,
    remoteLocalizationManager: IRemoteLocalizationManager
) :
    ContextWrapper(context) {

    private val localizationResourceWrapper =
        LocalizationResourceWrapper(context.resources, remoteLocalizationManager)

    /**
     * Built lazily from the base context's inflater so that the views it inflates receive this
     * wrapper as their context.
     */
    private val mInflater: LocalizationLayoutInflater by lazy {
        val inflater: LayoutInflater = LayoutInflater.from(baseContext)
        LocalizationLayoutInflater(inflater, this)
    }

    override fun getResources(): Resources = localizationResourceWrapper

    /**
     * Only the layout inflater service is replaced, and every other service comes from the base
     * context.
     */
    override fun getSystemService(name: String): Any? {
        return if (LAYOUT_INFLATER_SERVICE == name) {
            mInflater
        } else {
            super.getSystemService(name)
        }
    }
}
