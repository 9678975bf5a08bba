/*
 * Provides bitmap helpers for rotating, scaling, blurring and saving images. save rotates, scales
 * through scaleDown, writes a PNG into the app's files directory and reports the path and sizes
 * through a callback. rotate also uses scaleDown, and blur uses RenderScript.
 */
package com.velvefen.passbase_sdk.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.velvefen.passbase_sdk.data.APILog

import java.io.File
import java.io.FileOutputStream

import kotlin.math.roundToInt

fun Bitmap.save(context: Context, name: String, onDone:(path: String, mb: Double, newSizeMb: Double)->Unit) {
    APILog().addToFileLog("Bitmap save $name")
    // Sizes are megabytes of 1,000,000 bytes based on byteCount, which is the in-memory size of
    // the pixels and not the size of the file.
    val size = this.byteCount / (1000 * 1000.0)
    val imagePath = File(context.filesDir, name).absolutePath
    val matrix = Matrix()
    // Every image is turned 90 degrees, whatever its orientation.
    matrix.postRotate(90f)

    val rotatedBitmap = Bitmap.createBitmap(
        this,
        0,
        0,
        this.width,
        this.height,
        matrix,
        false
    )

    // The longer side becomes 1500 px, for example 2000x3000 gives a ratio of min(0.75, 0.5) =
    // 0.5, which becomes 1000x1500. Smaller images are enlarged.
    val resizedBitmap = rotatedBitmap.scaleDown(1500f)

    val newSize = resizedBitmap.byteCount / (1000 * 1000.0)

    // PNG is lossless, so the quality value 100 has no effect. The file is opened only now and
    // closed even when compressing fails.
    FileOutputStream(imagePath).use { out -> resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }

    // onDone is called synchronously, only after the file has been written.
    onDone(imagePath, size, newSize)
}

fun Bitmap.scaleDown(maxImageSize: Float): Bitmap {
    // The smaller of the two ratios keeps both sides within maxImageSize while keeping the aspect
    // ratio.
    val ratio = (maxImageSize / this.width).coerceAtMost(maxImageSize / this.height)
    val width:Int = (ratio * this.width).roundToInt()
    val height:Int = (ratio * this.height).roundToInt()

    return Bitmap.createScaledBitmap(this, width, height, false)
}

fun Bitmap?.rotate(): Bitmap? {
    if (this == null) return null
    // Only landscape images are rotated and limited to 1080 px. Portrait and square images come
    // back unchanged.
    if (this.width > this.height) {
        val matrix = Matrix()

        matrix.postRotate(90f)

        val resizedBitmap = this.scaleDown(1080f)

        return Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.width, resizedBitmap.height, matrix, true)
    }
    return this
}

fun Bitmap?.blur(context: Context): Bitmap? {
    this?.let {
        val smallBitmap = Bitmap.createScaledBitmap(this, this.width, this.height, false)
        val finalBitmap = Bitmap.createBitmap(smallBitmap)

        // A RenderScript context is created and destroyed on every call.
        val rs = RenderScript.create(context)
        val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val allocIn = Allocation.createFromBitmap(rs, smallBitmap)
        val allocOut = Allocation.createFromBitmap(rs, finalBitmap)

        // The blur is written into a copy, so the receiver keeps its original pixels.
        blurScript.setRadius(8f)
        blurScript.setInput(allocIn)
        blurScript.forEach(allocOut)

        allocOut.copyTo(finalBitmap)

        allocIn.destroy()
        allocOut.destroy()
        blurScript.destroy()
        rs.destroy()

        return finalBitmap
    }
    return null
}
