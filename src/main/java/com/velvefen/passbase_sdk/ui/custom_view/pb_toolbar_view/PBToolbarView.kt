/*
 * Inflates the toolbar layout into this constraint layout, then uses XML attributes to show or
 * hide the back, close, logo and title children, each visible by default. Outside test mode,
 * tapping the title opens a web page in a browser; in test mode the tap does nothing and a demo
 * marker is shown. setupLogo picks the title text from whether the logo URL is valid, then loads
 * the image asynchronously and applies the result on the main thread. Pending work is cancelled
 * when the view detaches.
 */
package com.velvefen.passbase_sdk.ui.custom_view.pb_toolbar_view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.utils.gif.GifImageView
import com.velvefen.passbase_sdk.utils.image_loader.IImageLoader
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

internal class PBToolbarView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), IPBToolbarView {

    /**
     * With attachToRoot true, inflate returns the root, so containerView is this toolbar, not the
     * inflated child.
     */
    val containerView: View =
        LayoutInflater.from(context).inflate(R.layout.view_passbase_toolbar, this, true)

    /**
     * Getters, not cached fields: each access searches the hierarchy again.
     */
    private val passbase_toolbar_title: TextView get() = findViewById(R.id.passbase_toolbar_title)
    private val passbase_toolbar_logo: GifImageView get() = findViewById(R.id.passbase_toolbar_logo)
    private val passbase_toolbar_back_button: View get() = findViewById(R.id.passbase_toolbar_back_button)
    private val passbase_toolbar_close_button: View get() = findViewById(R.id.passbase_toolbar_close_button)
    private val passbase_toolbar_demo: View get() = findViewById(R.id.passbase_toolbar_demo)

    /**
     * Stays null until setOnEmptyLogoListener is called; earlier empty-logo events are dropped.
     */
    private var emptyLogoListener: (() -> Unit)? = null

    /**
     * CoroutineScope adds its own Job here, so cancelChildren stops launched work while the scope
     * stays usable.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Initializers run in declaration order, so the layout is already inflated when this block
     * reads the children.
     */
    init {
        // A null theme skips all four flags, leaving the layout's own visibility.
        val toolbarAttributes = context.theme?.obtainStyledAttributes(
            attrs, R.styleable.PBToolbarView, 0, 0
        )

        toolbarAttributes?.apply {
            showBackButton(getBoolean(R.styleable.PBToolbarView_showBackButton, true))
            showCloseButton(getBoolean(R.styleable.PBToolbarView_showCloseButton, true))
            showLogo(getBoolean(R.styleable.PBToolbarView_showLogo, true))
            showTitle(getBoolean(R.styleable.PBToolbarView_showTitle, true))
            recycle()
        }
        passbase_toolbar_title.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (!Customizer.isTestMode) {
                    APILog().addToFileLog("openPassbaseLink")
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
                    context.startActivity(browserIntent)
                }
            }
        })

        showDemoUIView(Customizer.isTestMode)
    }

    override fun setupLogo(logoUrl: String?, imageLoader: IImageLoader, resourceManager: IResourceManager) {
        // Example: a rejected URL hides the logo, reports an empty logo and sets the title_by
        // text; a valid URL shows the logo and uses securedBy.
        val isBrandLogoValid = imageLoader.isUrlValid(logoUrl)
        showLogo(isBrandLogoValid)
        if (!isBrandLogoValid) {
            emptyLogoListener()
        }
        val titleResId = if (imageLoader.isUrlValid(logoUrl)) {
            R.string.securedBy
        } else {
            R.string.title_by
        }
        passbase_toolbar_title.text = resourceManager.getString(titleResId)
        // A null image hides the logo and notifies again. With an invalid URL, the listener can
        // therefore run twice.
        imageLoader.loadImage(logoUrl) { image ->
            uiScope.launch {
                if (image == null) {
                    emptyLogoListener()
                }
                showLogo(image != null)
                passbase_toolbar_logo.setImageElement(image)
            }
        }
    }

    override fun showBackButton(show: Boolean) {
        passbase_toolbar_back_button.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setBackButtonListener(backButtonListener: () -> Unit) {
        passbase_toolbar_back_button.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                backButtonListener.invoke()
            }
        })
    }

    override fun showCloseButton(show: Boolean) {
        passbase_toolbar_close_button.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setCloseButtonListener(closeButtonListener: () -> Unit) {
        passbase_toolbar_close_button.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                closeButtonListener.invoke()
            }
        })
    }

    override fun showLogo(show: Boolean) {
        passbase_toolbar_logo.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showTitle(show: Boolean) {
        passbase_toolbar_title.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showDemoUIView(show: Boolean) {
        passbase_toolbar_demo.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels only jobs already launched; the scope's Job stays active, so later setupLogo
        // calls still run.
        uiScope.coroutineContext.cancelChildren()
    }

    override fun setOnEmptyLogoListener(emptyLogoListener: () -> Unit) {
        this.emptyLogoListener = emptyLogoListener
    }

    /**
     * Every empty-logo notification depends on white labeling; with it off, the registered
     * callback never runs.
     */
    private fun emptyLogoListener() {
        if (apiCustomization.whiteLabeling) {
            emptyLogoListener?.invoke()
        }
    }
}
