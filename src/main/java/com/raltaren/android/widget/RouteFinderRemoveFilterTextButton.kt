/*
 * A route-finder filter chip showing footnote-styled text before the remove icon; setupLayout
 * creates the text view inside baseLayout, and text pushes new values into it.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.raltaren.android.R

class RouteFinderRemoveFilterTextButton : FilterFrameLayout {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    private lateinit var textView: TextView

    var text: String? = null
        set(value) {
            field = value
            // New text can change the chip's width, so the setter also redraws and requests a new
            // layout; textView is lateinit, so setupLayout must run first.
            textView.text = value
            textView.invalidate()
            invalidate()
            requestLayout()
        }

    override fun setupLayout() {
        super.setupLayout()

        textView = TextView(context).apply {
            // This MUST be performed BEFORE color etc.
            TextViewCompat.setTextAppearance(this, R.style.Footnote)

            // Set after the appearance so this gray is not replaced by any text color the style
            // defines.
            setTextColor(ContextCompat.getColor(context, R.color.gray1))
        }

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.rightMargin = context.resources.getDimension(R.dimen.unit).toInt()
        params.gravity = Gravity.CENTER_VERTICAL

        baseLayout.addView(textView, params)
        addRemoveIcon()
    }
}
