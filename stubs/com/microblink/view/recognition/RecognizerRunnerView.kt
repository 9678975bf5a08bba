// Stand-in for the Microblink BlinkID SDK recogniser camera view (not available here). It has no
// camera and recognises nothing: it never reports a scan result or autofocus event on its own, a
// high-resolution capture delivers a blank frame of the view's size and the torch always switches.
package com.microblink.view.recognition

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import com.microblink.hardware.SuccessCallback
import com.microblink.image.Image
import com.microblink.image.highres.HighResImageWrapper

class RecognizerRunnerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var scanResultListener: ScanResultListener? = null
    var autofocusListener: AutofocusListener? = null

    fun captureHighResImage(listener: HighResImageListener) {
        val frame = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        listener.onHighResImageAvailable(HighResImageWrapper(Image(frame)))
    }

    fun setTorchState(on: Boolean, callback: SuccessCallback) {
        callback.onOperationDone(true)
    }

    fun pauseScanning() {}
    fun resumeScanning(resetState: Boolean) {}

    fun create() {}
    fun start() {}
    fun resume() {}
    fun pause() {}
    fun stop() {}
    fun destroy() {}
}
