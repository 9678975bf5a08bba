// Stand-in for the Microblink BlinkID SDK (not available here): holder of a high-resolution still.
package com.microblink.image.highres

import com.microblink.image.Image

class HighResImageWrapper(val image: Image)
