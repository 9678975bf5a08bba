/*
 * Adds no members of its own to the default screen view contract.
 */
package com.velvefen.passbase_sdk.ui.error

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface ErrorView : PassbaseDefaultView
