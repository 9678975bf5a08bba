/*
 * Contract for presenters: set up through initialization(), stop work through release().
 */
package com.velvefen.passbase_sdk.ui.base.presenter

interface IBasePresenter {
    fun initialization()
    fun release()
}
