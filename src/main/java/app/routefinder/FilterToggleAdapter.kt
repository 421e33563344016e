/*
 * Shows one row whose switch and buttons pass taps to a FilterToggleListener. groupByArea starts
 * from the constructor value and then follows the switch, so a rebind shows the user's latest
 * choice rather than the initial one.
 */
package app.routefinder

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

/**
 * Last row of the filter sheet: the group-by-area switch (only when showGroup), reset and close.
 */
class FilterToggleAdapter(
    private var groupByArea: Boolean,
    private val showGroup: Boolean,
    private val listener: FilterToggleListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Implemented by the host; onGroupByAreaChanged gets the switch's new checked value.
     */
    interface FilterToggleListener {
        fun onClose()
        fun onReset()
        fun onGroupByAreaChanged(checked: Boolean)
    }

    inner class ToggleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_finder_filter_toggle_item)) {
        val groupByAreaSwitch: CompoundButton = itemView.findViewById(R.id.group_by_area_switch)
        val resetButton: View = itemView.findViewById(R.id.reset_button)
        val closeButton: View = itemView.findViewById(R.id.close_button)
    }

    /**
     * There is always exactly one row, so position is always 0.
     */
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ToggleViewHolder) {
            // GONE takes the switch out of the layout, but its checked state and listener are
            // still set below.
            holder.groupByAreaSwitch.visibility = if (showGroup) View.VISIBLE else View.GONE
            // The listener is attached after the state is set, so binding reports no change.
            holder.groupByAreaSwitch.setOnCheckedChangeListener(null)
            holder.groupByAreaSwitch.isChecked = groupByArea
            // groupByArea is updated before the callback, so a later rebind restores the same
            // state.
            holder.groupByAreaSwitch.setOnCheckedChangeListener { _, checked ->
                groupByArea = checked
                listener.onGroupByAreaChanged(checked)
            }
            holder.resetButton.setOnClickListener { listener.onReset() }
            holder.closeButton.setOnClickListener { listener.onClose() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ToggleViewHolder(parent)
    }
}
