/*
 * A numbered consent step row. Both constructors inflate item_consent_step into this LinearLayout,
 * and setNumber and setTitle look up the matching TextView on each call and write the number or
 * title into it.
 */
package com.velvefen.passbase_sdk.ui.custom_view.consent_step_view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvefen.passbase_sdk.R

class ConsentStepView : LinearLayout {
    /**
     * Holds what inflate returns with this as root, which is this view itself, so lookups search
     * the inflated children.
     */
    private val view: View

    constructor(context: Context) : super(context) {
        this.view = LinearLayout.inflate(context, R.layout.item_consent_step, this)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        this.view = LinearLayout.inflate(context, R.layout.item_consent_step, this)
    }

    fun setNumber(number: Int) {
        view.findViewById<TextView>(R.id.passbase_consent_step_number).text =
            number.toString()
    }

    fun setTitle(title: String) {
        view.findViewById<TextView>(R.id.passbase_consent_step_title).text =
            title
    }
}
