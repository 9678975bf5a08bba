// Stand-in for the Microblink BlinkID SDK (not available here): callback of a camera operation.
package com.microblink.hardware

interface SuccessCallback {
    fun onOperationDone(success: Boolean)
}
