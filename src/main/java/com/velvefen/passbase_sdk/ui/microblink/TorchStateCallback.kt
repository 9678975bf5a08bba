/*
 * Handles the result of a torch toggle request. Only on success does it log the screen name, flip
 * Microbl's mTorchOn and refresh the torch icon.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.data.APILog
import org.json.JSONObject

internal class TorchStateCallback(private val torchButtonClick: TorchButtonClick) : SuccessCallback {
    override fun onOperationDone(success: Boolean) {
        if (success) {
            APILog().sendMessage(
                "microblink_torch",
                APILog.APILogType.DEBUG,
                JSONObject().put("screen", torchButtonClick.microbl.screenStr)
            )
            // A failed request leaves mTorchOn unchanged, so it flips only on a confirmed switch.
            torchButtonClick.microbl.mTorchOn = !torchButtonClick.microbl.mTorchOn
            // The icon change goes through runOnUiThread because views must be updated on the main
            // thread.
            torchButtonClick.microbl.runOnUiThread {
                torchButtonClick.microbl.setTorchButtonIcon(torchButtonClick.microbl.mTorchOn)
            }
        }
    }

}
