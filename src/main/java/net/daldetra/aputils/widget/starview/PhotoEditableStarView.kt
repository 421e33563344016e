/*
 * A star rating widget that the user can edit, showing every star in normal mode with its own
 * spacing and drawables.
 */
package net.daldetra.aputils.widget.starview

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.raltaren.android.R

class PhotoEditableStarView(context: Context, attrs: AttributeSet) : StarView(context, attrs) {

    /**
     * This runs after the XML attributes are read, so it replaces any ratingMode and starSpacing
     * taken from them before the stars are built.
     */
    override fun configure() {
        editable = true
        displayMode = DisplayMode.All
        ratingMode = RatingMode.Normal
        starSpacing = context.resources.getDimension(R.dimen.photo_editable_star_spacing)
        emptyDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_empty)
        filledDrawable = ContextCompat.getDrawable(context, R.drawable.photo_star_filled)
    }
}
