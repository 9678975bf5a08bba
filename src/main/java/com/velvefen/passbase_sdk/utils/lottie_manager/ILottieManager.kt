/*
 * Declares how a color is applied and how Lottie animations are loaded into views for screens,
 * documents and dropdown headers.
 */
package com.velvefen.passbase_sdk.utils.lottie_manager

import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.model.Document

interface ILottieManager {
    fun setColor(color: Int?)
    fun setScreenAnimation(lottieItem: LottieItem, view: LottieAnimationView)
    fun setDocumentAnimation(document: Document?, view: LottieAnimationView)
    fun setDropdownAnimation(document: Document?, view: LottieAnimationView)
}
