/*
 * Turns JSON response strings from the backend into SDK models: project settings and visual
 * customization, the verification step map, the identity access key, authentication and status
 * flags, liveness and facematch features, challenge parameters and translation file URLs. Every
 * entry point is a companion method that takes a nullable string and parses it on its own, so the
 * methods share no state and need no call order. Six of the eight catch parsing exceptions and
 * fall back to null, false or default objects; parseChallengeResponse and
 * parseRemoteLocalizationSources let exceptions reach the caller. getMainSettings also writes
 * project details into APILog and apiData before it builds the customization.
 */
package com.velvefen.passbase_sdk.data

import android.graphics.Color
import com.velvefen.passbase_sdk.PassbaseButton
import com.velvefen.passbase_sdk.extension.fromHEXtoColorInt
import com.velvefen.passbase_sdk.extension.getSafeArrayObject
import com.velvefen.passbase_sdk.extension.getSafeBoolean
import com.velvefen.passbase_sdk.extension.getSafeDouble
import com.velvefen.passbase_sdk.extension.getSafeObject
import com.velvefen.passbase_sdk.extension.getSafeString
import com.velvefen.passbase_sdk.model.ChallengeParameters
import com.velvefen.passbase_sdk.model.Features
import com.velvefen.passbase_sdk.model.FontAsset
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import com.velvefen.passbase_sdk.model.IdentityDocumentCheck
import com.velvefen.passbase_sdk.router.MappedSteps
import org.json.JSONArray
import org.json.JSONObject

class Parse {
    companion object {

        /**
         * A null input becomes an empty string, which JSONObject rejects, so it ends in the catch
         * block and returns a default APICustomization.
         */
        fun getMainSettings(jsonInString: String?): APICustomization {
            return try {
                val json = JSONObject(jsonInString.orEmpty())

                val features = getSafeObject(json, "features")
                // These APILog and apiData writes happen before getCustomization runs, so if
                // customization parsing throws, the values stay set even though a default
                // APICustomization is returned.
                APILog.setFeatures(features)
                APILog().sendMessage(
                    "GET /settings features",
                    APILog.APILogType.DEBUG,
                    features
                )

                APILog.setProjectId(getSafeString(json, "id"))
                APILog.setSlug(getSafeString(json, "slug"))
                APILog.setEnvironment(getSafeString(json, "environment"))
                apiData.organization = getSafeString(json, "organization")
                getCustomization(json)
            } catch (e: Exception) {
                // The log message includes the whole raw input string next to the exception
                // message.
                APILog().sendMessage(
                    "Parse getAPICustomization error ${e.message} $jsonInString",
                    APILog.APILogType.ERROR
                )
                APICustomization()
            }
        }

        /**
         * Without a "customizations" key, the result keeps all APICustomization defaults; if that
         * key holds a non-object, getJSONObject throws and getMainSettings returns its fallback.
         */
        private fun getCustomization(json: JSONObject): APICustomization {
            val customization = APICustomization()

            if (json.has("customizations")) {
                val jsonObject = json.getJSONObject("customizations")

                // The accent color is converted only when a string is present; otherwise mainColor
                // is left null.
                customization.mainColor = getSafeString(jsonObject, "accent_color")?.let { fromHEXtoColorInt(it) }

                // Three named values map to fixed colors, for example "mint" gives Color.rgb(33,
                // 196, 190); any other string is passed to fromHEXtoColorInt, and a missing key
                // yields null.
                customization.buttonColor = when(getSafeString(jsonObject, "button_color")) {
                    "white" -> Color.WHITE
                    "dark-blue" -> PassbaseButton.COLOR_BG
                    "mint" -> Color.rgb(33, 196, 190)
                    else -> getSafeString(jsonObject, "button_color")?.let { fromHEXtoColorInt(it) }
                }

                // When the assets object is absent, logoUrl is null.
                customization.logoUrl = getSafeObject(jsonObject, "assets")?.let { getSafeString(it, "logo") }

                customization.whiteLabeling = getSafeBoolean(jsonObject, "white_label", false)

                customization.animationColor = getSafeString(jsonObject, "animation_color")?.let { fromHEXtoColorInt(it) }

                // The assets object is read a second time here, only to collect fonts.
                getSafeObject(jsonObject, "assets")?.let { assets ->
                    getSafeArrayObject(assets, "fonts")?.let {
                        customization.fontAssets = getCustomizationAssetFont(it)
                    }
                }
            }

            return customization
        }

        /**
         * Builds one FontAsset per recognised scope of each font, so a font listing two valid
         * scopes gives two entries sharing its URL and family. Scopes that getFontScopeByString
         * does not map, and fonts without file_url, add nothing, while fontFamily may stay null.
         */
        private fun getCustomizationAssetFont(json: JSONArray): List<FontAsset> {
            return mutableListOf<FontAsset>().apply {
                for (index in 0 until json.length()) {
                    val jsonObject = json.getJSONObject(index)

                    val fileUrl = getSafeString(jsonObject, "file_url")

                    val fontFamily = getSafeString(jsonObject, "font_family")

                    getSafeArrayObject(jsonObject, "scopes")?.let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            getSafeString(jsonArray, i)?.let { scopeString ->
                                FontAsset.getFontScopeByString(scopeString)?.let {
                                    if (fileUrl != null) {
                                        add(FontAsset(fileUrl, fontFamily, it))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * A null input returns null without logging; a missing "verification_steps" array or any
         * other parse error is logged and also returns null.
         */
        fun getSteps(jsonInString: String?) : MappedSteps? {
            if (jsonInString == null) return null
            return try {
                val mappedSteps = MappedSteps()

                val json = JSONObject(jsonInString)
                val stepsArray = json.getJSONArray("verification_steps")

                (0 until stepsArray.length()).map { stepIndex ->
                    val jsonObject = stepsArray.getJSONObject(stepIndex)
                    val apiStep = getSafeString(jsonObject, "step") ?: ""
                    val resourceTypes = arrayListOf<String>()

                    // Resource types keep their array order; empty or unreadable entries are
                    // dropped.
                    if (jsonObject.has("resource_types") && !jsonObject.isNull("resource_types")) {
                        (0 until jsonObject.getJSONArray("resource_types").length()).map { resourceIndex ->
                            getSafeString(jsonObject.getJSONArray("resource_types"), resourceIndex)
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { resourceTypes.add(it) }
                        }
                    }

                    // A missing available_resources object is replaced by an empty one, so the
                    // step adds no document checks.
                    val availableResourcesArray =
                        getSafeObject(jsonObject, "available_resources") ?: JSONObject()

                    // Every array under available_resources holds document checks
                    availableResourcesArray.keys().forEach { key ->
                        if (availableResourcesArray[key] is JSONArray) {
                            // Non-array values are skipped; an array element that is not an object
                            // makes getJSONObject throw, and the whole call returns null.
                            val typedResArray = availableResourcesArray[key] as JSONArray

                            for (i in 0 until typedResArray.length()) {
                                typedResArray.getJSONObject(i).let { jsonObject ->
                                    val mappedItem = IdentityDocumentCheck(
                                        id = getSafeString(jsonObject,"id", "")!!,
                                        type = getSafeString(jsonObject,"type", "")!!
                                    )
                                    // Checks with a blank id or type are not added; checks from
                                    // all steps go into the same identityDocumentCheck collection.
                                    if(mappedItem.id.isNotBlank() && mappedItem.type.isNotBlank())
                                        mappedSteps.identityDocumentCheck.add(mappedItem)
                                }
                            }
                        }
                    }

                    // A step is recorded only if it has a name or at least one resource type, e.g.
                    // {"step": "", "resource_types": []} adds nothing.
                    if (apiStep != "" || resourceTypes.isNotEmpty()) {
                        mappedSteps.apiStep[apiStep] = resourceTypes
                    }
                }
                mappedSteps
            } catch (e: Exception) {
                APILog().sendMessage(
                    "Parse getSteps error ${e.message} $jsonInString",
                    APILog.APILogType.ERROR
                )
                null
            }
        }

        /**
         * Looks first for a top-level identity_access_key string; if that is missing or empty, it
         * falls back to identity_access.key. Parse failures in either attempt are ignored and
         * treated as absent.
         */
        fun getIdentityAccessKey(jsonInString: String?): String? {
            if (jsonInString.isNullOrEmpty()) return null
            var accessKey: String? = null

            try {
                accessKey = getSafeString(JSONObject(jsonInString), "identity_access_key")
            } catch (e: Exception) { /* ignored */ }

            if (accessKey.isNullOrEmpty()) {
                accessKey = null
                try {
                    accessKey =
                        getSafeObject(JSONObject(jsonInString), "identity_access")?.let {
                            getSafeString(it, "key")
                        }
                } catch (e: Exception) { /* ignored */ }
            }

            // A literal "null" string is reported as no key.
            return if (accessKey == "null") null else accessKey
        }

        /**
         * Empty or unparseable input, or a missing flag, gives false.
         */
        fun canBeAuthenticated(jsonInString: String?): Boolean {
            if (jsonInString.isNullOrEmpty()) return false
            var success = false

            try {
                success = getSafeBoolean(JSONObject(jsonInString), "can_be_authenticated", false)
            } catch (e: Exception) { /* ignored */
            }

            return success
        }

        /**
         * Returns true whenever identity_access contains a status key, whatever that value is;
         * empty input, a parse failure or no identity_access object gives false.
         */
        fun isIdentityStatusExist(jsonInString: String?): Boolean {
            var success = false
            if (jsonInString.isNullOrEmpty()) return false

            try {
                success =
                    getSafeObject(JSONObject(jsonInString), "identity_access")?.has("status")
                        ?: false;
            } catch (e: Exception) { /* ignored */
            }

            return success
        }


        /**
         * Both flags default to false; a missing features object makes the !! throw, which is
         * logged and leaves the defaults.
         */
        fun getFeatures(jsonInString: String?): Features {
            var features = Features(false, false)

            if (jsonInString.isNullOrEmpty()) return features

            try {
                val json = JSONObject(jsonInString)
                val featuresObject = getSafeObject(json, "features")!!
                val liveness = getSafeBoolean(featuresObject, "liveness", false)
                val facematch = getSafeBoolean(featuresObject, "facematch", false)
                features = Features(liveness, facematch)
            } catch (e: Exception) {
                APILog().sendMessage(
                    "Parse getFeatures error ${e.message} $jsonInString",
                    APILog.APILogType.ERROR
                )
            }

            return features
        }

         /**
          * Has no try block, so malformed JSON throws to the caller. Without a "parameters" object
          * all three fields are null; with it, getInt throws when timeout is missing or not
          * numeric.
          */
         fun parseChallengeResponse(jsonInString: String?): GetChallengeResponse {
             if (jsonInString.isNullOrEmpty()) {
                return GetChallengeResponse(null, null, null)
            }
             return if (getSafeObject(JSONObject(jsonInString), "parameters") != null) {
                val id = getSafeString(JSONObject(jsonInString), "id")
                val type = getSafeString(JSONObject(jsonInString), "type")
                val duration = getSafeDouble(JSONObject(jsonInString), "duration")
                val parameters = getSafeObject(JSONObject(jsonInString), "parameters")
                val distance = if (parameters != null) getSafeString(parameters,"distance") else null
                val timeout = parameters?.getInt("timeout")
                val validation_duration = parameters?.let { getSafeDouble(it, "validation_duration") }
                 GetChallengeResponse(id, type, ChallengeParameters(distance, timeout, validation_duration))
            } else GetChallengeResponse(null, null, null)
        }

        /**
         * Maps each language code to its translation file URL, using
         * customizations.assets.translations.
         */
        fun parseRemoteLocalizationSources(jsonInString: String?): Map<String, String> {
            val languageOriginMap = mutableMapOf<String, String>()
            // A null input becomes an empty string, and JSONObject then throws to the caller,
            // because nothing catches it here.
            val assets = getSafeObject(JSONObject(jsonInString.orEmpty()), "customizations")?.let {
                getSafeObject(
                    it,
                    "assets"
                )
            }
            val translations = assets?.let { getSafeArrayObject(it, "translations") }
            translations?.let {
                for (index in 0 until it.length()) {
                    val jsonObject = it.getJSONObject(index)
                    val language = getSafeString(jsonObject, "language")
                    val fileUrl = getSafeString(jsonObject, "file_url")
                    // Entries that lack a language or file_url are skipped; if a language repeats,
                    // the later URL replaces the earlier one in the map.
                    if (language != null && fileUrl != null) languageOriginMap[language] = fileUrl
                }
            }
            return languageOriginMap
        }
    }
}
