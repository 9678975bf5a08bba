/*
 * A full-screen popup that shows a captured document image over a blurred copy of itself, together
 * with three bullet hints, and then reports the user's choice. show fills and animates the views
 * and returns the single DialogCallback. Callers register onContinue and onTryAgain actions on
 * that callback. The button listeners set up in init run those actions and then call hide. The
 * same callback instance lives for the whole view, so actions set through show's result or through
 * callbacks are the ones the buttons run, and each new action replaces the previous one.
 */
package com.velvefen.passbase_sdk.ui.custom_view.document_confirm_popup

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.extension.blur
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Vibration
import com.velvefen.passbase_sdk.model.getName

class DocumentConfirmPopupView : ConstraintLayout, IDocumentConfirmPopupView {
    private val view: View
    private var dialogCallback = DialogCallback()

    override val callbacks: DialogCallback
        get() = dialogCallback

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        view = inflate(context, R.layout.layout_document_popup, this)
        init()
    }

    constructor(context: Context) : super(context) {
        view = inflate(context, R.layout.layout_document_popup, this)
        init()
    }

    override fun show(document: Document, documentImage: Bitmap?): DialogCallback {
        val parent: View = view.findViewById(R.id.layout_document_popup_parent)
        val imageBack: ImageView = view.findViewById(R.id.layout_document_popup_image_back)
        val imageDoc: ImageView = view.findViewById(R.id.layout_document_popup_image)
        val infoView: View = view.findViewById(R.id.layout_document_popup_info)
        val infoText1: TextView = view.findViewById(R.id.layout_document_popup_info_text1)
        val infoText2: TextView = view.findViewById(R.id.layout_document_popup_info_text2)
        val infoText3: TextView = view.findViewById(R.id.layout_document_popup_info_text3)

        // An empty listener makes the parent clickable, so taps are consumed by the popup instead
        // of falling through to views beneath it.
        parent.setOnClickListener { }

        val animTime: Long = 300L
        imageDoc.setImageBitmap(documentImage)
        imageBack.setImageBitmap(documentImage.blur(context))

        infoText1.text = getText1(document)
        infoText2.text = getText2(document)
        infoText3.text = getText3(document)

        parent.show(true, animTime)
        // Hiding the image first means the second call always animates it in from a hidden state,
        // even when show runs again on a popup that was already visible.
        imageDoc.show(false)
        imageDoc.show(true, animTime, animTime)

        // The info panel starts 2000 px below its resting place and slides up over 500 ms. hide
        // sends it back to the same offset.
        infoView.translationY = 2000F
        infoView.animate()
            .setDuration(500)
            .translationY(0F)
            .start()
        return dialogCallback
    }

    override fun hide(quickHide: Boolean) {
        val infoView: View = view.findViewById(R.id.layout_document_popup_info)
        val parent: View = view.findViewById(R.id.layout_document_popup_parent)

        // Removes the empty listener that show installed.
        parent.setOnClickListener(null)
        // A quick hide passes null instead of 300 ms to the show extension. The info panel still
        // slides out over 300 ms in both cases.
        val time: Long? = if (quickHide) null else 300L
        parent.show(false, time)
        infoView.animate()
            .setDuration(300)
            .translationY(2000F)
            .start()

    }

    /**
     * Both setters return this, so calls chain, as in show(doc, img).onContinue { }.onTryAgain {
     * }. Any action left unset is a no-op.
     */
    class DialogCallback {
        var onContinueAction: () -> Unit = {}
        var onTryAgainAction: () -> Unit = {}

        fun onContinue(action: () -> Unit): DialogCallback {
            this.onContinueAction = action
            return this
        }

        fun onTryAgain(action: () -> Unit): DialogCallback {
            this.onTryAgainAction = action
            return this
        }
    }

    private fun init() {
        updateListeners()
    }

    private fun updateListeners() {
        val noButton: View = view.findViewById(R.id.layout_document_popup_no)
        // The action runs before hide, and this path uses the default non-quick hide, while the
        // continue button below hides with quickHide set to true.
        noButton.setOnClick {
            Vibration(context).vibrate()
            dialogCallback.onTryAgainAction()
            hide()
        }

        val continueButton: View = view.findViewById(R.id.layout_document_popup_continue)
        continueButton.setOnClick {
            Vibration(context).vibrate()
            dialogCallback.onContinueAction()
            hide(true)
        }
    }

    private fun getText1(document: Document): String {
        val bulletPoint: String = "\u00B7 "
        val text1: String = bulletPoint + context.getString(R.string.bulletReadable)
        // The {documentType} placeholder is replaced with the document's name. The !! throws if
        // getName returns null for the id.
        return text1.replace("{documentType}", documents.getName(context, document.id)!!)
    }

    private fun getText2(document: Document): String {
        val bulletPoint: String = "\u00B7 "
        val passportText: String = bulletPoint + context.getString(R.string.bulletPassportVisible)
        val driversLicenseText: String =
            bulletPoint + context.getString(R.string.bulletDriversLicenseVisible)
        val nationalText: String = bulletPoint + context.getString(R.string.bulletNationalIDVisible)
        val healthInsuranceText: String =
            bulletPoint + context.getString(R.string.bulletHealthInsuranceVisible)
        val proofOfAddressText: String =
            bulletPoint + context.getString(R.string.bulletProofOfAddressVisible)

        val bulletCovidVaccinationCardVisible: String =
            bulletPoint + context.getString(R.string.bulletCovidVaccinationCardVisible)

        // Both health insurance ids map to one text. Any other id yields an empty string with no
        // bullet, so that line shows blank.
        return when (document.id) {
            "HEALTH_INSURANCE_CARD_US",
            "HEALTH_INSURANCE_CARD" -> healthInsuranceText
            "PASSPORT" -> passportText
            "DRIVERS_LICENSE" -> driversLicenseText
            "NATIONAL_ID_CARD" -> nationalText
            "PROOF_OF_ADDRESS" -> proofOfAddressText
            "COVID_VACCINATION_CARD" -> bulletCovidVaccinationCardVisible
            else -> ""
        }
    }

    /**
     * This line is the same for every document type.
     */
    private fun getText3(document: Document): String {
        val bulletPoint: String = "\u00B7 "
        return bulletPoint + context.getString(R.string.bulletDocumentVisible)
    }
}
