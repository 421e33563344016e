/*
 * Configures the shared StarView as a read-only route rating that draws only the set stars in bomb
 * rating mode. One empty star icon serves both styles, and ratingStyle picks the community or the
 * user set of filled star, half star and filled bomb icons.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.raltaren.android.R
import net.daldetra.aputils.widget.starview.StarView

class RouteStarView: StarView {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun configure() {
        displayMode = DisplayMode.OnlySet
        ratingMode = RatingMode.Bomb
        editable = false

        emptyDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_star_empty
        )

        // Unlike EditableStarView, this switch also sets a half-star drawable and gives the user
        // style its own bomb icon.
        when (ratingStyle) {
            RatingStyle.Community -> {

                filledDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_filled_community
                )

                halfDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_half_community
                )

                fullBombDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_bomb_community_filled
                )
            }
            RatingStyle.User -> {

                filledDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_filled_user
                )

                halfDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_star_half_user
                )

                fullBombDrawable = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_bomb_user_filled
                )
            }
        }
    }
}
