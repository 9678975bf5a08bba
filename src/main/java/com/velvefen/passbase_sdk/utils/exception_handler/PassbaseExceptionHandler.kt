/*
 * Puts a logger in front of the default uncaught-exception handler. create remembers the current
 * default handler and installs itself in its place. Each uncaught exception is then logged as an
 * error and handed to the remembered handler. release puts that handler back.
 */
package com.velvefen.passbase_sdk.utils.exception_handler

import com.velvefen.passbase_sdk.data.APILog

/**
 * Logs uncaught exceptions, then hands them to the previous default handler.
 */
class PassbaseExceptionHandler private constructor(
    private val previous: Thread.UncaughtExceptionHandler?
) : IPassbaseExceptionHandler, Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        APILog().sendMessage("uncaught exception in ${t.name}: $e", APILog.APILogType.ERROR)
        // With no earlier handler the exception is only logged.
        previous?.uncaughtException(t, e)
    }

    override fun release() {
        // The earlier handler is restored only while this one is still the default, so a handler
        // installed after it is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() === this) {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    companion object {
        fun create(): IPassbaseExceptionHandler {
            val handler = PassbaseExceptionHandler(Thread.getDefaultUncaughtExceptionHandler())
            Thread.setDefaultUncaughtExceptionHandler(handler)
            return handler
        }
    }
}
