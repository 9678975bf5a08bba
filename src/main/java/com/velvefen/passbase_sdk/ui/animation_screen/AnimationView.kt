/*
 * This is the contract the animation presenter uses to make its screen advance.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface AnimationView: PassbaseDefaultView {
    fun goToNextView()
}
