/*
 * Picks camera output sizes and turns camera frames into a byte array. getPreviewOutputSize takes
 * the display size, caps it at 1920x1080, and returns the largest supported output size by area
 * whose long and short sides both fit. chooseVideoSize prefers an exact 16:9 entry.
 * convertYUV420888ToNV21 joins two image planes into one array.
 */
package com.velvefen.passbase_sdk.utils

import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.util.Size
import android.view.Display
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

internal object CameraUtils {

    /**
     * Keeps a size together with its long and short sides, so a fit can be checked without regard
     * to portrait or landscape orientation.
     */
    private class SmartSize(width: Int, height: Int) {

        var size = Size(width, height)
        var longSide = max(size.width, size.height)
        var shortSide = min(size.width, size.height)

        override fun toString(): String {
            return "SmartSize(${longSide}x$shortSide)";
        }

    }

    fun <T> getPreviewOutputSize(
        display: Display, characteristics: CameraCharacteristics,
        targetClass: Class<T>, format: Int? = null
    ): Size = with(characteristics) {
        var appAreaSize = getAppAreaSize(display)
        // Either side reaching the 1080p value caps the whole area; for example, a 2340x1080
        // display has a short side of 1080, so it becomes 1920x1080.
        if (appAreaSize.longSide >= SIZE_1080P.longSide || appAreaSize.shortSide >= SIZE_1080P.shortSide) {
            appAreaSize = SIZE_1080P
        }
        // Throws if the characteristics carry no stream configuration map.
        val config = get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        if (format == null) assert(StreamConfigurationMap.isOutputSupportedFor(targetClass))
        else assert(config.isOutputSupportedFor(format))

        val allSizes = if(format ==null) config.getOutputSizes(targetClass) else config.getOutputSizes(format)
        // Sort by area, then pick the largest size that fits the capped app area
        val validSizes = allSizes.sortedWith(compareBy { it.height * it.width })
            .map { SmartSize(it.width, it.height) }
            .reversed()

        // Sizes run largest first, so this returns the biggest fit; first throws
        // NoSuchElementException when no size fits.
        return validSizes.first { it.longSide <= appAreaSize.longSide && it.shortSide <= appAreaSize.shortSide }.size
    }

    private fun getAppAreaSize(display: Display): SmartSize =
        Point().let {
            display.getSize(it)
            SmartSize(it.x, it.y)
        }

    fun chooseVideoSize(choices: Array<Size>) = choices.firstOrNull {
        // This uses integer math: 1080 * 16 / 9 = 1920, so 1920x1080 matches; an empty array makes
        // choices[0] throw.
        it.width == it.height * 16 / 9
    } ?: choices[0]


    fun convertYUV420888ToNV21(imgYUV420: Image): ByteArray {
        val yBuffer: ByteBuffer = imgYUV420.planes[0].buffer // Y
        val uvBuffer: ByteBuffer = imgYUV420.planes[2].buffer // UV

        val ySize: Int = yBuffer.remaining()
        val uvSize: Int = uvBuffer.remaining()

        // The Y bytes fill the front of the array and plane 2's remaining bytes follow, so the
        // length is ySize + uvSize.
        val nv21 = ByteArray(ySize + uvSize)
        yBuffer.get(nv21, 0, ySize)
        uvBuffer.get(nv21, ySize, uvSize)
        return nv21
    }

    private val SIZE_1080P: SmartSize = SmartSize(1920, 1080)
}
