/*
 * Draws a separator drawable under each visible RecyclerView child, after the items are drawn so
 * it appears on top of them. Each line spans from a fixed left inset to the parent's right padding
 * edge.
 */
package com.raltaren.android.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.raltaren.android.R

class SeparatorItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.standard_separator)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The left inset comes from the unit2 dimension, not the parent's padding, and is
        // truncated to whole pixels.
        val left = context.resources.getDimension(R.dimen.unit2).toInt()
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount

        // Only children currently attached are visited, so separators exist for on-screen items
        // only.
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The separator starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height; if the drawable is missing, nothing is drawn.
            val top = child.bottom + params.bottomMargin
            val bottom = top + (divider?.intrinsicHeight ?: 0)

            divider?.setBounds(left, top, right, bottom)
            divider?.draw(c)
        }
    }
}
