/*
 * String constants naming document types, grouped as common identity documents, health insurance
 * cards and a COVID-19 vaccination card.
 */
package com.velvefen.passbase_sdk.utils

object Constants {

    //common document type
    const val DOC_TYPE_DRIVERS_LICENSE = "DRIVERS_LICENSE"
    const val DOC_TYPE_NATIONAL_ID_CARD = "NATIONAL_ID_CARD"
    const val DOC_TYPE_PASSPORT = "PASSPORT"
    const val DOC_TYPE_PROOF_OF_ADDRESS = "PROOF_OF_ADDRESS"

    //health insurance
    const val DOC_TYPE_HEALTH_INSURANCE_CARD = "HEALTH_INSURANCE_CARD"
    const val DOC_TYPE_HEALTH_INSURANCE_CARD_US = "HEALTH_INSURANCE_CARD_US"

    //covid-19 vaccination card
    const val DOC_TYPE_COVID_VACCINATION_CARD = "COVID_VACCINATION_CARD"
}
