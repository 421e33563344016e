package com.raltaren.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.raltaren.android.R

/** View that can show an icon for removing a filter */
abstract class FilterFrameLayout : FrameLayout {

  constructor(context: Context) : super(context) {
    setupLayout()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    setupLayout()
  }

  /**
   * Set in setupLayout, which every constructor calls, so it exists before addRemoveIcon runs.
   */
  lateinit var baseLayout: LinearLayout

  /** Add the remove icon to the view */
  fun addRemoveIcon() {
    // Create the image view and attach it to the view
    val imageView = ImageView(context)
    imageView.setImageResource(R.drawable.ic_close)
    // Add the image view to the layout
    val imageViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    imageViewParams.gravity = Gravity.CENTER_VERTICAL
    // Each call adds another icon after the views already in baseLayout.
    baseLayout.addView(imageView, imageViewParams)

    // Update the layout of this view
    invalidate()
    // The new child changes this view's measured size, so a layout pass is needed; invalidate
    // alone only redraws.
    requestLayout()
  }

  /** Setup the initial layout of the view */
  open fun setupLayout() {
    baseLayout = LinearLayout(context)
    // Set the orientation
    baseLayout.orientation = LinearLayout.HORIZONTAL
    val frameLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    addView(baseLayout, frameLayoutParams)

    // Set some padding
    val padding = context.resources.getDimension(R.dimen.unit).toInt() * 2
    setPadding(padding, padding, padding, padding)
    // Set the background drawable
    setBackgroundResource(R.drawable.route_finder_remove_filter)
  }

}
