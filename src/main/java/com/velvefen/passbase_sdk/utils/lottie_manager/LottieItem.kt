/*
 * Lists the Lottie animations for screens, dropdown headers and document fronts and backs, each
 * tied to a raw resource.
 */
package com.velvefen.passbase_sdk.utils.lottie_manager

import androidx.annotation.RawRes
import com.velvefen.passbase_sdk.R
import org.json.JSONObject

/**
 * animationJSON lives on a shared enum constant. A value set here is seen by every later user of
 * that constant in the process, and it stays null until it is set.
 */
enum class LottieItem(@RawRes val resId: Int, var animationJSON: JSONObject? = null) {
    // screen lotties
    SCREEN_START(R.raw.le_start),
    SCREEN_LIVENESS(R.raw.le_head),
    SCREEN_FINISH(R.raw.le_verified_badge),

    // dropdown header lotties
    DROPDOWN_DRIVER_LICENSE(R.raw.le_drivers_license_dropdown),
    DROPDOWN_NATIONAL_ID(R.raw.le_national_id_dropdown),
    DROPDOWN_PASSPORT(R.raw.le_passport_dropdown),

    // front document lotties
    DOC_DRIVER_LICENSE_FRONT(R.raw.le_drivers_license_front),
    DOC_NATIONAL_ID_FRONT(R.raw.le_national_id_front),
    DOC_PASSPORT_FRONT(R.raw.le_passport_front),
    DOC_COVID_CARD(R.raw.le_covid_card),
    DOC_HEALTH_INSURANCE_FRONT(R.raw.le_health_front),
    DOC_PROOF_OF_ADDRESS_FRONT(R.raw.le_proof_of_address_front),

    // back document lotties
    DOC_DRIVER_LICENSE_BACK(R.raw.le_drivers_license_back),
    DOC_HEALTH_INSURANCE_BACK(R.raw.le_health_back),
    DOC_NATIONAL_ID_BACK(R.raw.le_national_id_back);

    /**
     * Overwrites any earlier JSON for this constant, and the resource id is left unchanged.
     */
    fun setCustomizedAnimationJSON(json: JSONObject) {
        animationJSON = json
    }
}
