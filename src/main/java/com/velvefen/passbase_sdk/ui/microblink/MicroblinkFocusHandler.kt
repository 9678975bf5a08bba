package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.view.recognition.AutofocusListener

/**
 * Holds a waiting listener while autofocus runs and calls it once focus has stopped.
 */
internal class MicroblinkFocusHandler : AutofocusListener {
    private var autofocusRunning = false
    private var stableListener: (() -> Unit)? = null

    fun onStableAutofocusListener(listener: () -> Unit) {
        if (autofocusRunning) stableListener = listener else listener()
    }

    override fun onAutofocusStarted() {
        autofocusRunning = true
    }

    override fun onAutofocusStopped() {
        autofocusRunning = false
        val listener = stableListener
        stableListener = null
        listener?.invoke()
    }
}
