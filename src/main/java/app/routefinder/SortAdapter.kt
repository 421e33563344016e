/*
 * Shows the sort choice as an expandable section. The title row displays the current SortOrder's
 * label, and the body row shows a radio group. A checked button is mapped back to a SortOrder,
 * which is stored, reported to the listener and then redrawn.
 */
package app.routefinder

import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ExpandableSectionAdapter
import app.common.inflateView
import com.raltaren.android.R

class SortAdapter(private var sort: SortOrder, private val listener: OnSortChangedListener) : ExpandableSectionAdapter() {
    interface OnSortChangedListener { fun onSortChanged(sort: SortOrder) }

    inner class SortViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_finder_sort_item)) {
        val sortRadioGroup = itemView.findViewById<RadioGroup>(R.id.radio_selector)
    }

    private fun onSortChecked(radioGroup: RadioGroup, buttonId: Int) {
        sort = SortOrder.fromId(buttonId)
        listener.onSortChanged(sort)
        // Rebinding every row makes the title row show the label of the new sort.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is app.adapters.ExpandableSectionAdapter.ExpandTitleHolder) {
            holder.titleView.text = holder.itemView.context.getText(R.string.routefinder_filter_sort_title)
            holder.valueView.text = sort.getLabel(holder.itemView.context)
        }
        if (holder is SortViewHolder) {
            // The radio id checked is sort.buttonId; onSortChecked maps ids back through
            // fromId.
            holder.sortRadioGroup.check(sort.buttonId)
            // Setting the listener on each bind replaces any listener a recycled holder carried,
            // so selections always reach this adapter's onSortChecked.
            holder.sortRadioGroup.setOnCheckedChangeListener { group, checkedId -> onSortChecked(group, checkedId) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == RowType.Body.code) SortViewHolder(parent) else super.onCreateViewHolder(parent, viewType)
    }
}
