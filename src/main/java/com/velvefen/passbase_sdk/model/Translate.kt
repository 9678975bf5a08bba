/*
 * Maps document type identifiers to localized string resources and switches the app's locale.
 * setLocale stores the chosen language in the shared globalLanguage value and updates the given
 * context's resource configuration, so later getString calls through those resources use the new
 * language. The three lookup functions map the same six document types to title, prepare or turn
 * strings, picking front or back wording for two-sided types. Title matching runs both sides
 * through toLowerCaseA, while prepare and turn names must equal the uppercase constants exactly.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.extension.toLowerCaseA
import java.util.Locale

internal class Translate {
    companion object {
        /**
         * globalLanguage is written before the configuration change and keeps the caller's
         * spelling, while the Locale is built from the toLowerCaseA form of the language.
         */
        internal fun setLocale(context: Context, language: String) {
            APILog().addToFileLog("Translate setLocale $language")
            globalLanguage = language

            val res: Resources = context.resources
            val dm: DisplayMetrics = res.displayMetrics
            val conf: Configuration = res.configuration
            conf.setLocale(Locale(language.toLowerCaseA()))
            // The configuration object is changed in place and then applied with the current
            // display metrics to this context's Resources.
            context.resources.updateConfiguration(conf, dm)
        }

        /**
         * Returns a resource id rather than text, or null for an unknown type. Example: 'Passport'
         * and 'PASSPORT' both pass through toLowerCaseA like the constant and give
         * R.string.scanPassport; isFront matters only for the driver's license, national ID and
         * health insurance cases.
         */
        internal fun getDocTitleString(docId: String, isFront: Boolean): Int? {
            return when (docId.toLowerCaseA()) {
                "PASSPORT".toLowerCaseA() -> R.string.scanPassport
                "DRIVERS_LICENSE".toLowerCaseA() -> if (isFront) R.string.scanDriversLicenseFront else R.string.scanDriversLicenseBack
                "NATIONAL_ID_CARD".toLowerCaseA() -> if (isFront) R.string.scanNationalIDFront else R.string.scanNationalIDBack
                "HEALTH_INSURANCE_CARD".toLowerCaseA(), "HEALTH_INSURANCE_CARD_US".toLowerCaseA() -> if (isFront) R.string.scanHealthInsuranceFront else R.string.scanHealthInsuranceBack
                "PROOF_OF_ADDRESS".toLowerCaseA() -> R.string.scanProofOfAddress
                "COVID_VACCINATION_CARD".toLowerCaseA() -> R.string.scanCovidVaccinationCard
                else -> null
            }
        }

        /**
         * Unlike getDocTitleString, the match is case-sensitive, so 'passport' yields an empty
         * string; unknown names also give an empty string instead of null.
         */
        internal fun prepareDocumentName(context: Context, name: String, isFront: Boolean): String {
            return when (name) {
                "PASSPORT" -> context.getString(R.string.preparePassport)
                "DRIVERS_LICENSE" -> context.getString(if (isFront) R.string.prepareDriversLicenseFront else R.string.prepareDriversLicenseBack)
                "NATIONAL_ID_CARD" -> context.getString(if (isFront) R.string.prepareNationalIDFront else R.string.prepareNationalIDBack)
                "HEALTH_INSURANCE_CARD", "HEALTH_INSURANCE_CARD_US" -> context.getString(if (isFront) R.string.prepareHealthInsuranceFront else R.string.prepareHealthInsuranceBack)
                "PROOF_OF_ADDRESS" -> context.getString(R.string.prepareProofOfAddress)
                "COVID_VACCINATION_CARD" -> context.getString(R.string.prepareCovidVaccinationCard)
                else -> ""
            }
        }

        /**
         * Same mapping and empty-string fallback as prepareDocumentName, using the turn wording;
         * both health insurance identifiers share one front/back pair of strings.
         */
        internal fun turnDocumentName(context: Context, name: String, isFront: Boolean): String {
            return when (name) {
                "PASSPORT" -> context.getString(R.string.turnPassport)
                "DRIVERS_LICENSE" -> context.getString(if (isFront) R.string.turnDriversLicenseFront else R.string.turnDriversLicenseBack)
                "NATIONAL_ID_CARD" -> context.getString(if (isFront) R.string.turnNationalIDFront else R.string.turnNationalIDBack)
                "HEALTH_INSURANCE_CARD", "HEALTH_INSURANCE_CARD_US" -> context.getString(if (isFront) R.string.turnHealthInsuranceFront else R.string.turnHealthInsuranceBack)
                "PROOF_OF_ADDRESS" -> context.getString(R.string.turnProofOfAddress)
                "COVID_VACCINATION_CARD" -> context.getString(R.string.turnCovidVaccinationCard)
                else -> ""
            }
        }
    }
}
