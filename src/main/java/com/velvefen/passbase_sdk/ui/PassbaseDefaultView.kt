/*
 * Screens that set up their views, apply customization and show progress.
 */
package com.velvefen.passbase_sdk.ui

interface PassbaseDefaultView {
    fun initScreen()
    fun setCustomization()
    fun setProgressValue(fromProgress: Int?, toProgress: Int?)
}
