/*
 * Read-only small rating view that draws small carabiner icons, plus bomb icons, and picks its
 * filled, half and bomb drawables according to the rating style.
 */
package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.raltaren.android.R
import net.daldetra.aputils.widget.starview.StarView

class SmallStarView : StarView {

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun configure() {
    displayMode = DisplayMode.OnlySet
    ratingMode = RatingMode.Bomb
    // The view only displays a rating and cannot be edited by touch.
    editable = false
    // The empty icon is the same for every rating style.
    emptyDrawable = ContextCompat.getDrawable(context, R.drawable.vector_carabiner_empty_small)
    // Only the Community and User styles get filled, half and bomb drawables here, and any other
    // style leaves those three unassigned by this method.
    when (ratingStyle) {
      RatingStyle.Community -> {
        filledDrawable = ContextCompat.getDrawable(context, R.drawable.vector_carabiner_filled_community_small)
        halfDrawable = ContextCompat.getDrawable(context, R.drawable.vector_carabiner_half_community_small)
        fullBombDrawable = ContextCompat.getDrawable(context, R.drawable.vector_bomb_community_small)
      }
      RatingStyle.User -> {
        filledDrawable = ContextCompat.getDrawable(context, R.drawable.vector_carabiner_filled_user_small)
        halfDrawable = ContextCompat.getDrawable(context, R.drawable.vector_carabiner_half_user_small)
        fullBombDrawable = ContextCompat.getDrawable(context, R.drawable.vector_bomb_user_small)
      }
      else -> {}
    }
  }

}
