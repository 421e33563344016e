/*
 * A small star widget that can't be edited and hides stars that aren't set. It chooses its filled
 * drawable from ratingStyle. The ratingStyle setter calls configure again, so the drawables follow
 * each style change.
 */
package net.daldetra.aputils.widget.starview

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.raltaren.android.R

class PhotoSmallStarView(context: Context, attrs: AttributeSet) : StarView(context, attrs) {

    override fun configure() {
        displayMode = DisplayMode.OnlySet
        ratingMode = RatingMode.Normal
        editable = false
        emptyDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_small_empty)
        // Only the filled image differs between the styles, since both share one half image. New
        // drawables show on the next refreshImages, which any assignment to rating triggers.
        when (ratingStyle) {
            RatingStyle.User -> {
                filledDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_small_filled)
                halfDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_small_half)
            }
            RatingStyle.Community -> {
                filledDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_small_community)
                halfDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_small_half)
            }
        }
    }
}
