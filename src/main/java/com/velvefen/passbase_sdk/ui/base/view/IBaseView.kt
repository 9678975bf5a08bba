package com.velvefen.passbase_sdk.ui.base.view

import android.view.View

/**
 * A screen's view part; init gets the screen's content root to look its views up.
 */
interface IBaseView {
    fun init(view: View)
}
