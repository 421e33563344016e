/*
 * A route-finder filter chip showing a small read-only row of stars, followed by the remove icon
 * added through addRemoveIcon. setupLayout builds the star view into baseLayout, and rating then
 * forwards each new value to it.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.raltaren.android.R
import net.daldetra.aputils.widget.starview.StarView

class RouteFinderRemoveFilterStarsButton : FilterFrameLayout {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    var rating: Int = 0
        set(value) {
            field = value
            // starsView is lateinit, so rating may only be set after setupLayout has run.
            starsView.rating = rating.toFloat()
        }
    private lateinit var starsView: StarView

    override fun setupLayout() {
        super.setupLayout()

        starsView = FilterStarsView(context).apply {
            // Shown until rating is first assigned, although the rating field itself starts at 0.
            rating = 3f
        }

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = context.resources.getDimension(R.dimen.unit).toInt()
        params.rightMargin = margin
        params.gravity = Gravity.CENTER_VERTICAL
        // The vertical margins are half the right margin.
        params.topMargin = margin / 2
        params.bottomMargin = params.topMargin

        baseLayout.addView(starsView, params)
        addRemoveIcon()
    }

    class FilterStarsView(context: Context) : StarView(context) {
        override fun configure() {
            displayMode = DisplayMode.OnlySet
            ratingMode = RatingMode.Normal
            editable = false
            emptyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_star_empty_10)
            filledDrawable = ContextCompat.getDrawable(context, R.drawable.ic_star_filled_10)
        }
    }
}
