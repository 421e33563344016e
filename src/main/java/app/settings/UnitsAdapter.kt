/*
 * Settings section with two rows: a title and a radio group for choosing metric or imperial units.
 * Binding the body row shows the value stored in AppPreferences.measurementSystem, and any change
 * in the group writes the new value back.
 */
package app.settings

import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import units.MeasurementSystem

class UnitsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  inner class UnitsRowHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.settings_units_row)) {
    val radioGroup = itemView.findViewById<RadioGroup>(R.id.units_selector)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is UnitsRowHolder -> {
        // The button for the stored system is checked before this bind's listener is set, so
        // restoring it does not go through onUnitsChanged from this bind.
        when (AppPreferences.measurementSystem) {
          MeasurementSystem.Metric -> holder.radioGroup.check(R.id.metric)
          MeasurementSystem.Imperial -> holder.radioGroup.check(R.id.imperial)
        }
        holder.radioGroup.setOnCheckedChangeListener { group, checkedId ->
          onUnitsChanged(group, checkedId)
        }
      }
      is TitleViewHolder -> {
        holder.titleView.text = holder.itemView.context.getString(R.string.units_section_title)
      }
    }
  }

  private fun onUnitsChanged(group: RadioGroup?, checkedId: Int) {
    // Any id other than the two buttons, such as -1 when the group's check is cleared, leaves the
    // preference unchanged.
    when (checkedId) {
      R.id.imperial -> AppPreferences.measurementSystem = MeasurementSystem.Imperial
      R.id.metric -> AppPreferences.measurementSystem = MeasurementSystem.Metric
    }
  }

  /**
   * Any view type other than title or body throws. getItemViewType only ever returns those two.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      SectionType.Title.value -> TitleViewHolder(parent)
      SectionType.Body.value -> UnitsRowHolder(parent)
      else -> throw IllegalArgumentException("Unknown View Type")
    }
  }

  /**
   * With the count fixed at 2, position 0 is the title and position 1 is the units row.
   */
  override fun getItemViewType(position: Int): Int {
    return when (position) {
      0 -> SectionType.Title.value
      else -> SectionType.Body.value
    }
  }

  override fun getItemCount(): Int {
    return 2
  }
}
