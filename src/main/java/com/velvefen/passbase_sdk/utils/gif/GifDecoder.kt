package com.velvefen.passbase_sdk.utils.gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.InputStream
import com.bumptech.glide.gifdecoder.GifDecoder as GlideGifDecoder

/**
 * GIF decoding for GifImageView over glide's gifdecoder. Frames must be asked for in order,
 * starting again at 0.
 */
class GifDecoder {

    private val decoder = StandardGifDecoder(object : GlideGifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)
        override fun release(bitmap: Bitmap) {}
        override fun obtainByteArray(size: Int): ByteArray = ByteArray(size)
        override fun release(bytes: ByteArray) {}
        override fun obtainIntArray(size: Int): IntArray = IntArray(size)
        override fun release(array: IntArray) {}
    })

    val frameCount: Int get() = decoder.frameCount

    /** 0 = forever, -1 = no loop count in the file. */
    val loopCount: Int get() = decoder.netscapeLoopCount

    fun read(stream: InputStream): Int = decoder.read(stream, 0)

    fun getFrame(n: Int): Bitmap? {
        if (n == 0) decoder.resetFrameIndex()
        decoder.advance()
        return decoder.nextFrame
    }

    /** Delay of frame n in ms. */
    fun getDelay(n: Int): Int = decoder.getDelay(n)
}
