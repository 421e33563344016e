/*
 * Binds one area-tree node into a navigation row. The node's selection, depth and children decide
 * which buttons show and how the title looks. Selected or top-level nodes get a large bold heading
 * with a divider, while other nodes are indented and smaller. The title always ends with a gray
 * count suffix.
 */
package app.login

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.area.TreeNode
import app.common.formatNumber
import com.raltaren.android.R

class AreaNavFilterViewHolder(parent: ViewGroup) : app.adapters.AreaNavViewHolder(parent, R.layout.area_nav_row) {

    override fun bind(item: TreeNode, selectedId: Int?) {
        val unitSize = parent.context.resources.getDimension(R.dimen.unit).toInt()
        val params = titleTextView.layoutParams as ViewGroup.MarginLayoutParams

        // Every optional control starts hidden, so a recycled row keeps nothing from its previous
        // item; the branches below re-show only what this node needs.
        viewAreaButton.visibility = View.GONE
        viewAreaButton.text = itemView.context.resources.getString(R.string.profile_nav_filter)
        expandButton.visibility = View.GONE
        // The open-leaf marker shows only when a selection exists and its id matches this node.
        openLeafIndicator.visibility = if (selectedId != null && item.id == selectedId) View.VISIBLE else View.GONE
        upAreaImageView?.visibility = View.INVISIBLE

        if (item.selected || item.depth == 0) {

            params.setMargins(0, unitSize * 4, params.rightMargin, unitSize * 4)
            divider.visibility = View.VISIBLE
            // A heading node that is single-visible or has id 0 gets the view button; otherwise it
            // gets the expand button.
            if (item.isSingleVisible() || item.id == 0) {
                viewAreaButton.visibility = View.VISIBLE
            } else {
                expandButton.visibility = View.VISIBLE
            }

            // The up arrow appears only for a selected node with a non-zero id that isn't
            // single-visible, so an unselected depth-0 node never shows it.
            if (item.selected && item.id != 0 && !item.isSingleVisible()) {
                upAreaImageView?.visibility = View.VISIBLE
            }
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            titleTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {
            params.setMargins(unitSize * 2, unitSize * 3, params.rightMargin, unitSize * 3)
            divider.visibility = View.GONE
            if (item.hasChildren) {
                expandButton.visibility = View.VISIBLE
            } else {
                viewAreaButton.visibility = View.VISIBLE
            }
            titleTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        titleTextView.layoutParams = params
        val title: String = item.title
        val countSuffix = ": " + formatNumber(item.count)
        val titleString = title + countSuffix
        val titleSpannable = SpannableString(titleString)
        // The span covers just the suffix. For title "North" and a count that formatNumber renders
        // as "12", the text is "North: 12", and characters 5 to 9 are gray.
        val start = title.length
        val end = start + countSuffix.length
        val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        titleSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.gray2)), start, end, flags)
        titleTextView.text = titleSpannable
    }
}
