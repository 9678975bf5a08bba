/*
 * Adds activity helpers: a click handler that logs and opens a web link, a dp-to-pixel conversion,
 * and a theme label.
 */
package com.velvefen.passbase_sdk.extension

import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.model.Theme

import kotlin.math.roundToInt

fun AppCompatActivity.openPassbaseLink(id: Int) {
    this.findViewById<View>(id).setOnClick {
        APILog().addToFileLog("openPassbaseLink")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sdk-vendor.example")))
    }
}

/**
 * The result is rounded to the nearest pixel, for example 10 dp at density 2.75 gives 27.5, which
 * becomes 28.
 */
fun AppCompatActivity.dpToPx(dp: Int): Int {
    return (dp * resources.displayMetrics.density).roundToInt()
}

fun AppCompatActivity.getCurrentThemeName(): String {
    // Only Theme.WHITE yields "Light". Every other theme value yields "Dark".
    return if (globalTheme == Theme.WHITE) "Light" else "Dark"
}
