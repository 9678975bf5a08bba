/*
 * Holds the plain data types used by face-detection liveness checks: a mutable circle that yields
 * its bounding rectangle, enums for challenge state, on-screen message, and distance, and a
 * challenge record. The challenge is built from ChallengeParameters, with its second values
 * converted to milliseconds.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.graphics.RectF

import com.velvefen.passbase_sdk.model.ChallengeParameters

/**
 * Data objects of face detection
 */
object FVData {

    data class MCircle(
        var x: Float,
        var y: Float,
        var radius: Float
    ) {
        /**
         * Copies the values in place, so code holding this instance sees the update without
         * getting a new object.
         */
        fun set(c: MCircle) {
            this.x = c.x
            this.y = c.y
            this.radius = c.radius
        }

        val rectF: RectF
            get() {
                return RectF(x - radius, y - radius, x + radius, y + radius)
            }

        override fun toString(): String {
            return "$x $y $radius"
        }
    }

    enum class FVChallengeState {
        PENDING, VERIFY, COMPLETE, ERROR
    }

    enum class MessageTag {
        OUT,
        OUT_CLOSE,
        OUT_FAR,
        GREAT,
        MOVE_INSIDE, SLOW, DETECT, DONE
    }

    enum class FVDistance {
        INITIAL,
        CLOSE,
        FAR
    }

    /**
     * Face detection challenge
     */
    data class FVChallenge(
        /**
         * Distance like in passbase challenge parameters
         */
        var distance: FVData.FVDistance,
        /**
         * Timeout like in passbase challenge parameters in millisecond
         */
        var timeout: Long,
        /**
         * Valid duration like in passbase challenge parameters in millisecond
         */
        var validDuration: Long,
        var id: String = ""
    ) {
        companion object {
            /**
             * Creates object {@link FVData.FVChallenge}
             * with parameters {@param p} {@link ChallengeParameters} & {@param id} String
             */
            fun transition(p: ChallengeParameters?, id: String?): FVData.FVChallenge? {
                // Null or invalid parameters give null.
                if (p != null && p.isValid()) {
                    // Only the exact lowercase strings match, so "Close" or any other value leaves
                    // d null and the method returns null.
                    val d = when (p.distance) {
                        "initial" -> FVData.FVDistance.INITIAL
                        "close" -> FVData.FVDistance.CLOSE
                        "far" -> FVData.FVDistance.FAR
                        else -> null
                    }
                    d?.let {
                        // Both durations are multiplied by 1000, so a timeout of 5 becomes 5000
                        // ms, and the !! throws if either value is null. A null id is stored as an
                        // empty string.
                        return FVData.FVChallenge(
                            it,
                            p.timeout!! * 1000L,
                            (p.validationDuration!! * 1000).toLong(),
                            id ?: ""
                        )
                    }
                }
                return null
            }
        }
    }
}
