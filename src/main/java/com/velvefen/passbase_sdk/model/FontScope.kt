/*
 * Lists the text areas a FontAsset can style, matched from names by FontAsset.
 */
package com.velvefen.passbase_sdk.model

enum class FontScope { TITLE, SUBTITLE, BUTTON }
