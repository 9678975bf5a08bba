package com.velvefen.passbase_sdk.model

enum class SDKSource {
    ANDROID;

    companion object {
        /**
         * Name sent in the sdk-version header.
         */
        fun getName(source: SDKSource): String {
            return when (source) {
                ANDROID -> "android"
            }
        }
    }
}
