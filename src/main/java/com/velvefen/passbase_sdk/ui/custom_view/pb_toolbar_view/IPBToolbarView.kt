/*
 * Declares what callers may do with the toolbar: load a brand logo, show or hide its back, close,
 * logo, title and demo parts, and register back, close and empty-logo callbacks.
 */
package com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view

import com.velvefen.passbase_sdk.utils.image_loader.IImageLoader
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

internal interface IPBToolbarView {
    fun setupLogo(logoUrl: String?, imageLoader: IImageLoader, resourceManager: IResourceManager)
    fun showBackButton(show: Boolean)
    fun setBackButtonListener(backButtonListener: () -> Unit)
    fun showCloseButton(show: Boolean)
    fun setCloseButtonListener(closeButtonListener: () -> Unit)
    fun showLogo(show: Boolean)
    fun showTitle(show: Boolean)
    fun showDemoUIView(show: Boolean)
    /**
     * Registers the callback used when no logo can be shown.
     */
    fun setOnEmptyLogoListener(emptyLogoListener: () -> Unit)
}
