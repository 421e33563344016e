/*
 * Configures the shared StarView as an editable rating input that shows all stars, spaced by the
 * unit2 dimension, with filter-style empty star and empty bomb icons. The filled star depends on
 * ratingStyle, so Community and User get different filled drawables while both use the same
 * community bomb icon.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.raltaren.android.R
import net.daldetra.aputils.widget.starview.StarView

class EditableStarView: StarView {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun configure() {
        editable = true
        displayMode = DisplayMode.All
        starSpacing = context.resources.getDimension(R.dimen.unit2)

        emptyDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_star_empty_filter
        )

        emptyBombDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_bomb_empty
        )

        // Only the filled and full-bomb drawables vary here; the empty ones set above are shared
        // by both styles.
        when (ratingStyle) {
            RatingStyle.Community -> {
                filledDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_filled_filter
                )

                fullBombDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_bomb_community
                )
            }
            RatingStyle.User -> {
                filledDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_filled_user_editable
                )

                fullBombDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_bomb_community
                )
            }
        }
    }
}
