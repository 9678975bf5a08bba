/*
 * Shows an image from a file or from content-type-plus-bytes pairs, animating it frame by frame
 * when it is a GIF and otherwise decoding it once as a bitmap. For a GIF, playGif reads the whole
 * stream into a GifDecoder and starts a background thread that stores each frame in mTmpBitmap.
 * The thread then posts mUpdateResults through mHandler, which puts that bitmap on the view.
 * mGifDecoder works as a token: a playback thread exits once a newer decoder has replaced it.
 * stopRendering only clears mIsPlayingGif, so the thread ends after its current pass through the
 * frames.
 */
package com.velvefen.passbase_sdk.utils.gif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import okhttp3.MediaType
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import kotlin.Pair

@Suppress("DEPRECATION")
class GifImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    /**
     * Read once when a playback thread starts. If the GIF's loop count is 2 and this is false, the
     * counter goes 0→1→2→3, giving three passes. If this is true, the counter starts at
     * Int.MIN_VALUE and effectively never reaches the loop count.
     */
    var looping: Boolean = true

    private var mIsPlayingGif = false

    private var mTmpBitmap: Bitmap? = null

    /**
     * Volatile so a playback thread sees a decoder installed from another thread and stops.
     */
    @Volatile
    private var mGifDecoder: GifDecoder? = null

    val mHandler = Handler()

    /**
     * Decoding happens on the caller's thread, and each call starts a new playback thread; the
     * thread of an earlier GIF stops once its decoder is replaced.
     */
    private fun playGif(stream: InputStream) {
        val decoder = GifDecoder()
        mGifDecoder = decoder
        decoder.read(stream)
        mIsPlayingGif = true
        Thread(object : Runnable {
            override fun run() {
                val frameCount = decoder.frameCount
                val loopCount = decoder.loopCount
                // how many times we've looped through the gif; looping starts it far below any
                // loop count
                var iterationCount = if (looping) Int.MIN_VALUE else 0
                // main animation loop
                do {
                    //  loop through the frames
                    for (i in 0 until frameCount) {
                        // Identity check: a newer playGif call has swapped in its own decoder, so
                        // this thread quits mid-pass.
                        if (mGifDecoder !== decoder) return
                        mTmpBitmap = decoder.getFrame(i)
                        val frameDelay = decoder.getDelay(i)
                        // update the UI with the new frame
                        mHandler.post(mUpdateResults)
                        try {
                            // Each frame waits its own delay from the decoder.
                            Thread.sleep(frameDelay.toLong())
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // increment the loop count
                    if (loopCount != 0) {
                        // With a loop count of 0 the counter never grows, so playback continues
                        // until stopRendering.
                        iterationCount++
                    }
                } while (mIsPlayingGif && iterationCount <= loopCount)
            }
        }).start()
    }

    fun setImageFile(imageFile: File?) {
        imageFile ?: return

        // The match is case-sensitive, so a ".GIF" file takes the bitmap branch.
        when (imageFile.extension) {
            "gif" -> {
                playGif(imageFile.inputStream())
            }
            else -> {
                setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
            }
        }
    }

    fun setImageElement(element: Pair<MediaType?, ByteArray>?) {
        element ?: return
        val inputStream = ByteArrayInputStream(element.second)
        // A missing media type also falls to the bitmap branch.
        when (element.first?.subtype()) {
            "gif" -> {
                playGif(inputStream)
            }
            else -> {
                setImageBitmap(BitmapFactory.decodeStream(inputStream))
            }
        }
    }

    val mUpdateResults: Runnable = object : Runnable {
        override fun run() {
            // A recycled bitmap would fail when drawn, so stale frames are skipped.
            if (mTmpBitmap != null && !mTmpBitmap!!.isRecycled) {
                setImageBitmap(mTmpBitmap)
            }
        }
    }

    fun stopRendering() {
        // Does not interrupt the thread; the flag is checked only after a full pass.
        mIsPlayingGif = false
    }
}
