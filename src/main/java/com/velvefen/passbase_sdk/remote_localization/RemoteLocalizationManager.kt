/*
 * Keeps a map from locale to source, downloads one locale's JSON string table through API, caches
 * the parsed object per locale, and answers lookups from that cache. init replaces the sources,
 * then fetches globalLanguage if it is listed, otherwise "en", otherwise nothing, and then calls
 * back. getText returns null until its locale has been cached, so callers should wait for the init
 * or download callback before reading text.
 */
package com.velvefen.passbase_sdk.remote_localization

import android.text.TextUtils
import android.util.Log
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.extension.getSafeString
import org.json.JSONObject

internal class RemoteLocalizationManager private constructor() : IRemoteLocalizationManager {

    companion object {
        fun create(): RemoteLocalizationManager {
            return RemoteLocalizationManager()
        }

        private const val DEFAULT_LOCALE = "en"
    }

    /**
     * Maps a locale to the source passed to API.loadLocalization, and is fully replaced on each
     * init.
     */
    private val availableSources: MutableMap<String, String> = mutableMapOf()

    /**
     * Entries are never removed, so a cached locale is not fetched again, even after init changes
     * its source.
     */
    private val cachedLocalization: MutableMap<String, JSONObject> = mutableMapOf()

    override fun init(sourceSet: Map<String, String>, resultCallback: () -> Unit) {
        Log.d("RLM", "init() -> $sourceSet")
        with(availableSources) {
            clear()
            putAll(sourceSet)

            // Example: with sources {en, de} and globalLanguage "de", only de is downloaded; with
            // sources {fr} and globalLanguage "de", nothing is downloaded and the callback runs at
            // once.
            when {
                containsKey(globalLanguage) -> {
                    downloadLocalization(globalLanguage) {
                        resultCallback()
                    }
                }
                containsKey(DEFAULT_LOCALE) -> {
                    downloadLocalization(DEFAULT_LOCALE) {
                        resultCallback()
                    }
                }
                else -> {
                    resultCallback()
                }
            }
        }
    }

    override fun downloadLocalization(locale: String, resultCallback: () -> Unit) {
        Log.d("RLM", "downloadLocalization()")

        if (cachedLocalization.containsKey(locale)) {
            resultCallback()
        } else {
            if (availableSources.containsKey(locale)) {
                API().loadLocalization(availableSources.getValue(locale), API.ResponseLambda { body, isSuccessful, _ ->
                    if (isSuccessful && !TextUtils.isEmpty(body)) {
                        Log.d("RLM", "downloadLocalization() :: Result -> $body")
                        // A failed or empty response leaves the locale uncached, so a later call
                        // tries the download again.
                        cachedLocalization[locale] = JSONObject(body!!)
                    }
                    // Runs on success and on failure alike, so callers go on and fall back to
                    // packaged strings for anything missing.
                    resultCallback()
                })
            } else resultCallback()
        }
    }

    override fun getText(resourceId: String, locale: String): String? {
        // Null when the locale has no cached table.
        val text = cachedLocalization[locale]?.getSafeString(resourceId)

        Log.d("RLM", "getText() :: locale = $locale id = $resourceId text = $text")

        return text
    }
}
