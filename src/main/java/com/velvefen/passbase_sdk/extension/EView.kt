/*
 * View helpers for showing or hiding with an optional fade, for debounced clicks, for hiding the
 * soft keyboard, and for collecting a view tree's leaf views.
 */
package com.velvefen.passbase_sdk.extension

import android.animation.Animator
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.data.APILog

/**
 * With no duration, visibility and alpha switch at once. With a duration, only alpha is animated,
 * and visibility changes at the animation's edges.
 */
internal fun View.show(isShow: Boolean, duration: Long? = null, delay: Long? = null) {
    if (duration == null) {
        visibility = if (isShow) View.VISIBLE else View.GONE
        alpha = if (isShow) 1f else 0f
    } else {
        val alpha = if (isShow) 1f else 0f
        val animation = animate()
            .setDuration(duration)
            .alpha(alpha)
        delay?.let {
            animation.startDelay = it
        }
        animation.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            // A hidden view becomes GONE only after the fade ends, so it stays visible while
            // fading out.
            override fun onAnimationEnd(animation: Animator?) {
                if (!isShow) visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {}
            // A shown view becomes VISIBLE when the animation starts, which may be after the
            // optional delay.
            override fun onAnimationStart(animation: Animator?) {
                if (isShow) visibility = View.VISIBLE
            }
        })
        animation.start()
    }
}

/**
 * The action runs first. The view is then disabled for duration milliseconds, 1000 by default, so
 * repeat taps in that window are ignored.
 */
internal inline fun View.setOnClick(duration: Long = 1000, crossinline action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            action()
            isEnabled = false
            // Handler() binds to the calling thread's looper, which here is the thread delivering
            // the click.
            Handler().postDelayed({
                isEnabled = true
            }, duration)
        }
    })
}

fun View.hideKeyboard(activity: AppCompatActivity) {
    APILog().addToFileLog("hide keyboard")
    val imm =
        activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view's own window token picks the window whose keyboard is closed.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Returns only non-group views found by depth-first recursion. ViewGroups themselves are never
 * included, and an empty group adds nothing.
 */
internal fun View.getAllChildren(): List<View> {
    if (this !is ViewGroup) {
        return ArrayList<View>().apply { add(this@getAllChildren) }
    }

    val result: MutableList<View> = ArrayList()
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        result.addAll(child.getAllChildren())
    }
    return result
}
