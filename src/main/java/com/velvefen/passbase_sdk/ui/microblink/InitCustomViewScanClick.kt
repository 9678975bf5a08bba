/*
 * Handles a scan-button tap: logs it to the file log, requests a high-resolution image for
 * InitCustomViewHighResListener, then vibrates.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.model.Vibration

internal class InitCustomViewScanClick(val microbl: Microbl) : () -> Unit {
    override fun invoke() {
        APILog().addToFileLog("MicroblinkScreen click on scan button")
        // With a null mRecognizerView nothing is captured, yet the vibration still runs.
        microbl.mRecognizerView?.captureHighResImage(
            InitCustomViewHighResListener(
                this
            )
        )
        Vibration(microbl).vibrate()
    }
}
