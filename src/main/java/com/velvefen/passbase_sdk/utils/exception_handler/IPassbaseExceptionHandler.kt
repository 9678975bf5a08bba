package com.velvefen.passbase_sdk.utils.exception_handler

interface IPassbaseExceptionHandler {
    /**
     * Restores the uncaught-exception handler that was in place before.
     */
    fun release()
}
