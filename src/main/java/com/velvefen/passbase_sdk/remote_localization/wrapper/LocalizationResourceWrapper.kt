/*
 * Resources whose getText returns remote text for a string's entry name in globalLanguage, falling
 * back to the packaged string.
 */
package com.velvefen.passbase_sdk.remote_localization.wrapper

import android.content.res.Resources
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.remote_localization.IRemoteLocalizationManager

class LocalizationResourceWrapper(
    resources: Resources,
    val remoteLocalizationManager: IRemoteLocalizationManager
) :
    Resources(resources.assets, resources.displayMetrics, resources.configuration) {

    @Throws(NotFoundException::class)
    override fun getText(id: Int): CharSequence {
        // Read first, so an unknown id still throws NotFoundException; toString drops any styled
        // spans.
        val defaultText = super.getText(id).toString()
        // Example: R.string.title gives "title", which is the key looked up in the cached table.
        val resourceId = getResourceEntryName(id)
        return remoteLocalizationManager.getText(
            resourceId,
            globalLanguage
        ) ?: defaultText
    }
}
