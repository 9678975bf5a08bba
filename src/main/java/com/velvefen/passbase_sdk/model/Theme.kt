/*
 * Enumerates the two themes, so an exhaustive when over Theme must handle both WHITE and DARK.
 */
package com.velvefen.passbase_sdk.model

enum class Theme { WHITE, DARK }
