/*
 * Defines how per-locale string tables are loaded from given sources and how text is looked up by
 * resource name.
 */
package com.velvefen.passbase_sdk.remote_localization

interface IRemoteLocalizationManager {
    fun init(sourceSet: Map<String, String>, resultCallback: () -> Unit)
    fun downloadLocalization(locale: String, resultCallback: () -> Unit)
    fun getText(resourceId: String, locale: String): String?
}
