/*
 * Holds process-wide SDK state as top-level properties that any code in the package can read or
 * replace, plus fixed tables for languages and document types. The lateinit graph and router must
 * be assigned before their first read. The exception handler is built once, when this file's
 * properties are first initialized.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.PassbaseSDKListener
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.utils.exception_handler.IPassbaseExceptionHandler
import com.velvefen.passbase_sdk.utils.exception_handler.PassbaseExceptionHandler

/**
 * Reading this before assignment throws UninitializedPropertyAccessException, and so does router
 * below.
 */
lateinit var graph: ObjectGraph
lateinit var router: Router
/**
 * Starts null, so readers must handle the case where no country has been set.
 */
var globalCountry: String? = null
/**
 * The default "en" is among the codes in the English entry of availableLanguages.
 */
var globalLanguage = "en"
var globalListener: PassbaseSDKListener? = null
var globalTheme = Theme.WHITE
var apiCustomization = APICustomization()
var apiData = APIData()

/**
 * This is a val, so every caller shares the single handler that create() returns here.
 */
val passbaseExceptionHandler: IPassbaseExceptionHandler = PassbaseExceptionHandler.create()

val SDK_VERSION_NAME: String
    get() = "2.7.4"

/**
 * Each Triple holds a display name, a flag drawable and the language codes for that entry; English
 * matches three codes, so "gb" resolves to it. Both the list and the property are mutable, so the
 * table can change at runtime.
 */
var availableLanguages: MutableList<Triple<String, Int, Array<String>>> = mutableListOf(
    Triple("English", R.drawable.us, arrayOf("en", "us", "gb")),
    Triple("Deutsch", R.drawable.de, arrayOf("de")),
    Triple("Español", R.drawable.es, arrayOf("es")),
    Triple("Français", R.drawable.fr, arrayOf("fr")),
    Triple("Dansk", R.drawable.dk, arrayOf("da")),
    Triple("Русский", R.drawable.ru, arrayOf("ru")),
    Triple("Lietuviškai", R.drawable.lt, arrayOf("lt")),
    Triple("Latviešu", R.drawable.lv, arrayOf("lv")),
    Triple("Polski", R.drawable.pl, arrayOf("pl")),
    Triple("Italian", R.drawable.it, arrayOf("it")),
    Triple("Japanese", R.drawable.jp, arrayOf("ja")),
    Triple("Korean", R.drawable.kr, arrayOf("ko")),
    Triple("Dutch", R.drawable.nl, arrayOf("nl")),
    Triple("Portuguese", R.drawable.pt, arrayOf("pt")),
    Triple("Chinese", R.drawable.cn, arrayOf("zh"))
)

/**
 * Each entry passes an unnamed seventh argument, true, by position. Only PASSPORT sets frontOnly.
 * The two health insurance entries differ only in id. Every entry uses the same resource for its
 * front and back placeholders.
 */
val documents = arrayOf(
    Document(
        id = "PASSPORT",
        placeHolderFront = R.raw.le_passport_dropdown,
        placeHolderBack = R.raw.le_passport_dropdown,
        useIdCardCropper = false,
        frontOnly = true,
        title = R.string.PASSPORT,
        true,
        gradientBg = false
    ),
    Document(
        id = "DRIVERS_LICENSE",
        placeHolderFront = R.raw.le_drivers_license_dropdown,
        placeHolderBack = R.raw.le_drivers_license_dropdown,
        useIdCardCropper = true,
        frontOnly = false,
        title = R.string.DRIVERS_LICENSE,
        true,
        gradientBg = false
    ),
    Document(
        id = "NATIONAL_ID_CARD",
        placeHolderFront = R.raw.le_national_id_dropdown,
        placeHolderBack = R.raw.le_national_id_dropdown,
        useIdCardCropper = true,
        frontOnly = false,
        title = R.string.NATIONAL_ID_CARD,
        true,
        gradientBg = false
    ),
    Document(
        id = "COVID_VACCINATION_CARD",
        placeHolderFront = R.raw.le_covid_card,
        placeHolderBack = R.raw.le_covid_card,
        useIdCardCropper = false,
        frontOnly = false,
        title = R.string.COVID_VACCINATION_CARD,
        true,
        gradientBg = true
    ),
    Document(
        id = "HEALTH_INSURANCE_CARD",
        placeHolderFront = R.raw.le_health_front,
        placeHolderBack = R.raw.le_health_front,
        useIdCardCropper = true,
        frontOnly = false,
        title = R.string.HEALTH_INSURANCE_CARD,
        true,
        gradientBg = false
    ),
    Document(
        id = "HEALTH_INSURANCE_CARD_US",
        placeHolderFront = R.raw.le_health_front,
        placeHolderBack = R.raw.le_health_front,
        useIdCardCropper = true,
        frontOnly = false,
        title = R.string.HEALTH_INSURANCE_CARD,
        true,
        gradientBg = false
    ),
    Document(
        id = "PROOF_OF_ADDRESS",
        placeHolderFront = R.raw.le_proof_of_address_front,
        placeHolderBack = R.raw.le_proof_of_address_front,
        useIdCardCropper = false,
        frontOnly = false,
        title = R.string.PROOF_OF_ADDRESS,
        true,
        gradientBg = true
    )
)
