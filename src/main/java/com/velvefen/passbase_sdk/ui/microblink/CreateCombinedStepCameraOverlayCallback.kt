package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.data.APILog
import org.json.JSONObject

internal class CreateCombinedStepCameraOverlayCallback(private val overlay: CreateCombinedStepCameraOverlay) : SuccessCallback {
    override fun onOperationDone(success: Boolean) {
        if (success) {
            APILog().sendMessage(
                "microblink_torch",
                APILog.APILogType.DEBUG,
                JSONObject().put("screen", overlay.microbl.screenStr)
            )
            // The flag flips only on success, so a failed toggle leaves both state and icon
            // unchanged.
            overlay.microbl.mTorchOn = !overlay.microbl.mTorchOn
            // The icon is a view, so it is set on the UI thread.
            overlay.microbl.runOnUiThread {
                overlay.microbl.setTorchButtonIcon(overlay.microbl.mTorchOn)
            }
        }
    }

}
