/*
 * Binds an area row whose locate button is shown only for complete areas, and indents the row by
 * depth on whichever view comes first.
 */
package app.map.location

import android.view.View
import android.view.ViewGroup
import app.adapters.AreaNavViewHolder
import app.area.TreeNode
import com.raltaren.android.R

class MapAreaViewHolder(parent: ViewGroup) : AreaNavViewHolder(parent, R.layout.area_nav_map_item) {
    val locateButton: View = itemView.findViewById(R.id.locate_area_button)

    override fun bind(item: TreeNode, index: Int?) {
        super.bind(item, index)
        locateButton.visibility = if (!item.complete) View.GONE else View.VISIBLE
        val margin = itemView.context.resources.getDimension(R.dimen.unit2).toInt()
        with(locateButton) {
            if (visibility == View.VISIBLE) {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // With margin m, a depth-2 row puts the button at 3m, one unit more per level.
                    leftMargin = (item.depth * margin) + margin
                    layoutParams = this
                }

            }
        }
        divider.visibility = View.VISIBLE
        // The title gets the depth indent only when the button is gone; otherwise the button
        // already holds the indent and the title sits m past it.
        val screenMarginLeft = if (locateButton.visibility == View.GONE) {
            (item.depth * margin) + margin
        } else {
            margin
        }
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams)
                .apply {
                    // Top, right and bottom each get one margin unit whatever the depth.
                    setMargins(screenMarginLeft, margin, margin, margin)
                }.also { titleTextView.layoutParams = it }
    }
}
