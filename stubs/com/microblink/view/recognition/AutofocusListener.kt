// Stand-in for the Microblink BlinkID SDK (not available here): autofocus events of the camera.
package com.microblink.view.recognition

interface AutofocusListener {
    fun onAutofocusStarted()

    /** Autofocus ended, whether it succeeded or failed. */
    fun onAutofocusStopped()
}
