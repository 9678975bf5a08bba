/*
 * View contract for closing: the default view plus two parameterless finish commands.
 */
package com.velvefen.passbase_sdk.ui.close_confirmation

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

/**
 * Only the default view is extended; finishFlow and finishScreen have no parameters.
 */
interface CloseConfirmationView : PassbaseDefaultView {
    fun finishFlow()
    fun finishScreen()
}
