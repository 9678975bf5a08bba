// Stand-in for the Microblink BlinkID SDK (not available here): result of a recognition, with the
// recognised document class (e.g. "PASSPORT"), or null when the document was not classified.
package com.microblink.view.recognition

fun interface ScanResultListener {
    fun onScanningDone(documentClass: String?)
}
