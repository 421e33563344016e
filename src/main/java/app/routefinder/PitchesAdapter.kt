/*
 * Drives an expandable filter section for a pitch range. The title row shows the current range as
 * text. The body row holds two wheel pickers; each selection is written back into minPitches or
 * maxPitches and then reported to the listener with both values. onCreateViewHolder sets up an
 * offset between wheel positions and stored counts, and the selection handlers and
 * onBindViewHolder undo it, so all three must change together.
 */
package app.routefinder

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ExpandableSectionAdapter
import app.common.inflateView
import com.aigestudio.wheelpicker.WheelPicker
import com.raltaren.android.R

class PitchesAdapter(private var minPitches : Int,
                     private var maxPitches : Int,
                     private val listener: OnPitchesChangedListener) : ExpandableSectionAdapter() {
    init {
        showTopSeparator = true
        showBottomSeparator = false
        // A stored 0 is lifted to 1, the first entry of the start wheel. maxPitches is left as
        // given, so 0 still means no upper limit.
        if (minPitches == 0) minPitches = 1
    }

    interface OnPitchesChangedListener {
        fun onPitchesChanged(minPitches: Int, maxPitches: Int)
    }

    inner class PitchesViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_finder_pitches_body_item))
    {
        val startWheelPicker = itemView.findViewById<WheelPicker>(R.id.start_wheel_picker)
        val endWheelPicker   = itemView.findViewById<WheelPicker>(R.id.end_wheel_picker)
    }


    private fun onStartWheelSelected(picker: WheelPicker?, data: Any?, position: Int)
    {
        // The start wheel lists 1..99, so position 0 is one pitch and position 4 gives minPitches
        // 5.
        minPitches = position + 1
        listener.onPitchesChanged(minPitches,maxPitches)
    }

    private fun onEndWheelSelected(picker: WheelPicker?, data: Any?, position: Int)
    {
        // Position 0 of the end wheel is the "any" entry and becomes 0. Later positions equal the
        // number shown, so position 7 reads 7.
        maxPitches = position
        listener.onPitchesChanged(minPitches,maxPitches)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val res = holder.itemView.context.resources

        if (holder is ExpandTitleHolder) {
            holder.titleView.text = holder.itemView.context.getString(R.string.routefinder_pitches)
            // Min 3 with max 3 shows "3". Min 2 with max 6 uses the range template. Min 4 with max
            // 0 uses the minimum template. Min 1 with max 0, or a min above a nonzero max, leaves
            // the value empty.
            holder.valueView.text = when {
                minPitches == maxPitches -> minPitches.toString()
                minPitches < maxPitches -> res.getString(R.string.routefinder_pitches_range_title_template, minPitches,maxPitches)
                minPitches > 1 && maxPitches == 0 -> res.getString(R.string.routefinder_pitches_min_title_template, minPitches)
                else -> null
            }
        } else if (holder is PitchesViewHolder) {
            holder.startWheelPicker.selectedItemPosition = if (minPitches != 0) minPitches - 1 else 0
            holder.endWheelPicker.selectedItemPosition   = maxPitches
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == RowType.Body.code) {
            val holder = PitchesViewHolder(parent)

            // "any" followed by 1..99 gives 100 entries, so positions map onto maxPitches without
            // an offset.
            val endPitches = mutableListOf<String>("any")
            for (pitch in 1 until 100) {
                endPitches.add(pitch.toString())
            }

            holder.startWheelPicker.data = (1 .. 99).toList()
            holder.endWheelPicker.data   = endPitches

            holder.startWheelPicker.setOnItemSelectedListener { picker, data, position ->
                onStartWheelSelected(picker, data, position)
            }

            holder.endWheelPicker.setOnItemSelectedListener { picker, data, position ->
                onEndWheelSelected(picker, data, position)
            }

            holder
        }
        else super.onCreateViewHolder(parent, viewType)
    }
}
