/*
 * Shows one styled button in host layouts and keeps every live instance in a weakly held set, so
 * the companion's methods restyle or reveal all of them at once. Colours, logo and visibility live
 * in companion fields shared by all instances. A button created after shouldShowButton starts
 * visible; one created before it stays invisible until that call. A tap starts a verification on
 * the PassbaseSDK that was initialized last, and does nothing if none was.
 */
package com.velvefen.passbase_sdk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import java.util.Collections
import java.util.WeakHashMap

/**
 * Button for host layouts that starts a verification. Hidden until the settings were applied.
 */
class PassbaseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    companion object {
        val COLOR_BG: Int = Color.rgb(28, 83, 127)
        val COLOR_TXT: Int = Color.WHITE
        var colorBg: Int = COLOR_BG
        var colorTxt: Int = COLOR_TXT
        var logoVisible: Boolean = true
        private var shown = false
        /**
         * Weakly held, so a button no longer referenced anywhere else can be collected without
         * ever being removed here.
         */
        private val buttons: MutableSet<PassbaseButton> = Collections.newSetFromMap(WeakHashMap())

        fun onChangeLogoVisibility(visible: Boolean) {
            logoVisible = visible
            buttons.forEach { it.applyStyle() }
        }

        fun onChangeColor(bg: Int, txt: Int) {
            colorBg = bg
            colorTxt = txt
            buttons.forEach { it.applyStyle() }
        }

        fun shouldShowButton() {
            shown = true
            buttons.forEach { it.visibility = View.VISIBLE }
        }
    }

    init {
        text = context.getString(R.string.sdk_button_label)
        applyStyle()
        // INVISIBLE rather than GONE keeps the button's space in the layout, so revealing it later
        // does not shift the host layout.
        visibility = if (shown) View.VISIBLE else View.INVISIBLE
        setOnClickListener { PassbaseSDK.current?.startVerification() }
        buttons.add(this)
    }

    private fun applyStyle() {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(colorBg))
        setTextColor(colorTxt)
        setCompoundDrawablesWithIntrinsicBounds(if (logoVisible) R.drawable.sdk_button_logo else 0, 0, 0, 0)
    }
}
