/*
 * Binds one TreeNode of an area tree into a navigation row, styling the row differently when the
 * node is selected. Every bind first resets the optional controls to hidden and then reveals only
 * those that fit the node's state. Selected rows get larger spacing, a divider, bold 20sp text,
 * and either a view-area button or an up arrow; other rows get smaller spacing, normal 18sp text
 * and, when the node has children, an expand control.
 */
package app.adapters

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.area.TreeNode
import app.common.inflateView
import com.raltaren.android.R

open class AreaNavViewHolder(val parent: ViewGroup, @LayoutRes layout: Int = R.layout.area_nav_row) : RecyclerView.ViewHolder(parent.inflateView(layout)){

    val titleTextView: TextView = itemView.findViewById(R.id.title_text_view)
    val divider: View = itemView.findViewById(R.id.hr)
    val viewAreaButton: Button = itemView.findViewById(R.id.view_area_button)
    val expandButton: View = itemView.findViewById(R.id.expand_button)
    val openLeafIndicator: View = itemView.findViewById(R.id.open_leaf_indicator)
    /**
     * Nullable because subclasses can pass a different layout that may not contain this view.
     */
    val upAreaImageView: ImageView? = itemView.findViewById(R.id.up_area_image_view)

    open fun bind(item: TreeNode, selectedId: Int?) {

        // getDimension returns pixels, so with a unit of 8px selected rows get 32px vertical
        // margins and other rows 24px.
        val unit = parent.context.resources.getDimension(R.dimen.unit).toInt()
        val layoutParams = titleTextView.layoutParams as ViewGroup.MarginLayoutParams

        // Holders are recycled, so every control is hidden first; otherwise a button shown for an
        // earlier node would remain visible.
        viewAreaButton.visibility = GONE
        expandButton.visibility = GONE
        upAreaImageView?.visibility = INVISIBLE
        // The leaf indicator shows only when a selectedId is given and equals this node's id.
        openLeafIndicator.visibility = if (selectedId != null && item.id == selectedId) VISIBLE else GONE

        if (item.selected) {

            layoutParams.setMargins(layoutParams.leftMargin, unit * 4, layoutParams.rightMargin, unit * 4)

            divider.visibility = VISIBLE
            // A selected node that is single-visible gets the view-area button; any other selected
            // node gets the up arrow instead.
            if (item.isSingleVisible()){
                viewAreaButton.visibility = VISIBLE
            } else {
                upAreaImageView?.visibility = VISIBLE
            }

            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            titleTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {

            layoutParams.setMargins(layoutParams.leftMargin, unit * 3, layoutParams.rightMargin, unit * 3)

            divider.visibility = GONE
            if (item.hasChildren)
                expandButton.visibility = VISIBLE

            titleTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        titleTextView.text = item.title
    }
}
