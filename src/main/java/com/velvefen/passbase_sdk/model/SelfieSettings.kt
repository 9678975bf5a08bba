/*
 * Parses a JSON string of selfie-capture settings into a SelfieSettings holding message durations,
 * a total timeout, a version string and three FaceDistance records for the initial, close and far
 * stages. getSelfieSettingsFromRaw reads the durations block, then passes each face-distance
 * sub-object to getFaceDistanceByJson, which builds one FaceDistance from its position, size and
 * validation-threshold numbers. Both levels gather values into nullable locals and construct only
 * after a CheckNull gate; otherwise they log an error through APILog and return null, so callers
 * must handle a null result.
 */
package com.velvefen.passbase_sdk.model

import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.getSafeDouble
import com.velvefen.passbase_sdk.extension.getSafeLong
import com.velvefen.passbase_sdk.extension.getSafeObject
import com.velvefen.passbase_sdk.extension.getSafeString
import org.json.JSONObject

class SelfieSettings(val errorMessageDuration: Long,
                     val startSuccessMessageDuration: Long,
                     val successMessageDuration: Long,
                     val totalTimeout: Long,
                     val init: FaceDistance,
                     val close: FaceDistance,
                     val far: FaceDistance,
                     val version: String) {

    companion object {
        /**
         * Returns null instead of throwing: parse errors are caught and logged, and a missing
         * field leaves its local null so the final gate rejects it. The shape read is
         * durations.{error-message, start-success-message, total-timeout},
         * factors.face-distance.{initial, far, close} and a top-level version.
         */
        fun getSelfieSettingsFromRaw(rawString: String): SelfieSettings? {
            var selfieSettings: SelfieSettings? = null
            var errorMessageDuration: Long? = null
            val successMessageDuration: Long? = 500L
            var startSuccessMessageDuration: Long? = null
            var totalTimeout: Long? = null
            var initDistance: FaceDistance? = null
            var closeDistance: FaceDistance? = null
            var farDistance: FaceDistance? = null
            var version: String? = null
            try {
                val json = JSONObject(rawString)

                // Read but not used; the success message always uses the default duration
                json.getSafeObject("durations")?.getSafeLong("success-message")
                errorMessageDuration = json.getSafeObject("durations")?.getSafeLong("error-message")
                startSuccessMessageDuration =
                    json.getSafeObject("durations")?.getSafeLong("start-success-message")
                totalTimeout = json.getSafeObject("durations")?.getSafeLong("total-timeout")

                val faceDistance =
                    json.getSafeObject("factors")?.getSafeObject("face-distance")
                // A missing face-distance block, or any one of its three entries, leaves that
                // distance null, which then rejects the whole settings object at the gate below.
                if (faceDistance != null) {
                    val init = faceDistance.getSafeObject("initial")
                    if (init != null) initDistance = getFaceDistanceByJson(init)
                    val far = faceDistance.getSafeObject("far")
                    if (far != null) farDistance = getFaceDistanceByJson(far)
                    val close = faceDistance.getSafeObject("close")
                    if (close != null) closeDistance = getFaceDistanceByJson(close)
                }

                version = json.getSafeString("version")

            } catch (e: Exception) {
                APILog().sendMessage(
                    "error when parsing SelfieSettings raw. ${e.message}",
                    type = APILog.APILogType.ERROR
                )
            }

            // The !! conversions below depend on this gate; successMessageDuration is a fixed
            // non-null local, so only the parsed values can fail it.
            if (!CheckNull(errorMessageDuration, startSuccessMessageDuration, successMessageDuration, totalTimeout, initDistance, closeDistance, farDistance, version).isNullExists()) {
                selfieSettings = SelfieSettings(
                    errorMessageDuration!!,
                    startSuccessMessageDuration!!,
                    successMessageDuration!!,
                    totalTimeout!!,
                    initDistance!!,
                    closeDistance!!,
                    farDistance!!,
                    version!!
                )
            } else {
                APILog().sendMessage("SelfieSettings param SelfieSettings is null",
                    type = APILog.APILogType.ERROR)
            }

            return selfieSettings
        }


        /**
         * The argument is nullable, but the callers here pass only non-null objects. Each of the
         * six doubles is looked up again through its parent, so position.x and position.y both
         * re-read position. Returns null and logs when any value is absent.
         */
        private fun getFaceDistanceByJson(json: JSONObject?): FaceDistance? {
            var faceDistance: FaceDistance? = null

            val positionX = json?.getSafeObject("position")?.getSafeDouble("x")
            val positionY = json?.getSafeObject("position")?.getSafeDouble("y")
            val sizeLandscape = json?.getSafeObject("size")?.getSafeDouble("landscape")
            val sizePortrait = json?.getSafeObject("size")?.getSafeDouble("portrait")
            val thresholdCenter =
                json?.getSafeObject("validation_thresholds")?.getSafeDouble("center")
            val thresholdRadius =
                json?.getSafeObject("validation_thresholds")?.getSafeDouble("radius")

            if (!CheckNull(positionX, positionY, sizeLandscape, sizePortrait, thresholdCenter, thresholdRadius).isNullExists()) {
                faceDistance = FaceDistance(
                    positionX!!,
                    positionY!!,
                    sizeLandscape!!,
                    sizePortrait!!,
                    thresholdCenter!!,
                    thresholdRadius!!
                )
            } else {
                APILog().sendMessage("SelfieSettings param FaceDistance is null",
                    type = APILog.APILogType.ERROR)
            }

            return faceDistance
        }
    }

    /**
     * One face-distance stage: x/y position, landscape and portrait size, and center/radius
     * validation thresholds; the properties are var, so holders can change them after parsing,
     * unlike the parent's vals.
     */
    class FaceDistance(var positionX: Double,
                       var positionY: Double,
                       var sizeLandscape: Double,
                       var sizePortrait: Double,
                       var thresholdCenter: Double,
                       var thresholdRadius: Double)
    {
        override fun toString(): String {
            return "x: $positionX; y: $positionY; sL: $sizeLandscape; sP: $sizePortrait; tC: $thresholdCenter; tr: $thresholdRadius"
        }
    }


    /**
     * Debug text with short labels; the success duration and the version are not included.
     */
    override fun toString(): String {
        return "" +
                "eD: $errorMessageDuration; " +
                "ssD: $startSuccessMessageDuration; " +
                "tT: $totalTimeout; " +
                "init: [$init]; " +
                "close: [$close]; " +
                "far: [$far]"
    }

}
