// Stand-in for the Microblink BlinkID SDK (not available here): receives a high-resolution still.
package com.microblink.view.recognition

import com.microblink.image.highres.HighResImageWrapper

interface HighResImageListener {
    fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper)
}
