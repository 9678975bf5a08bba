/*
 * Extends the default screen view contract with three calls that take no arguments and return
 * nothing.
 */
package com.velvefen.passbase_sdk.ui.finish

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface FinishView : PassbaseDefaultView {
    fun successFinish()
    fun showExtraFinishView()
    fun showCommonView()
}
