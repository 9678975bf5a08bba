package com.velvefen.passbase_sdk.model

/**
 * Records at construction whether any given value is null. isNullExists reports that result, which
 * is false when no values are passed.
 */
internal class CheckNull(vararg values: Any?) {
    private var isValid = true

    init {
        values.forEach {
            if (it == null)
                isValid = false
        }
    }

    fun isNullExists(): Boolean {
        return isValid.not()
    }
}
