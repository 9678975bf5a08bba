/*
 * Inflates a hint row layout into this LinearLayout and offers two setters: one writes a document
 * name into its text view, the other attaches a click listener to its image.
 */
package com.velvefen.passbase_sdk.ui.custom_view.document_hint_view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.velvefen.passbase_sdk.R

internal class DocumentHintItemView : LinearLayout {

    /**
     * With a root given, inflate attaches the layout and returns that root, so view is this layout
     * itself and both constructors get the children.
     */
    private val view = inflate(context, R.layout.item_documet_hint, this)

    constructor(context: Context) : super(context)

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)

    fun setTitle(documentName: String) {
        view.findViewById<TextView>(R.id.passbase_item_document_hint_name).text = documentName
    }

    fun setOnImageHintClick(action: OnClickListener) {
        view.findViewById<View>(R.id.passbase_item_document_hint_img).setOnClickListener(action)
    }
}
