package com.velvefen.passbase_sdk.ui.base.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class BasePresenter : IBasePresenter {

    val uiScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Cancels running jobs only: presenters are reused on the next visit, so the scope stays usable.
     */
    override fun release() {
        uiScope.coroutineContext.cancelChildren()
    }
}
