/*
 * Rating section for the rock grade system, built on the expandable base adapter with an extra
 * section title row at position 0. The item count and view types are shifted by one so the base
 * adapter's rows follow that title. The body row's radio group reads and writes
 * AppPreferences.rockRating.
 */
package app.settings

import android.content.Context
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ExpandableSectionAdapter
import app.common.inflateView
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import app.elvevik.GradeSystem

class RockRatingAdapter(private val context: Context) : ExpandableSectionAdapter() {

  inner class RockRatingHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.settings_rock_rating_body_row)) {
    val radioGroup = itemView.findViewById<RadioGroup>(R.id.radio_selector)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    super.onBindViewHolder(holder, position)

    when (holder) {
      is ExpandTitleHolder -> {
        holder.titleView.text = context.getText(R.string.rock_rating_title)
        holder.valueView.text = AppPreferences.rockRating.getDisplayText(context)
      }
      is RockRatingHolder -> {
        // The stored choice is checked before this bind's listener is set, so restoring it does
        // not go through onRockRatingChanged from this bind.
        holder.radioGroup.check(AppPreferences.rockRating.getCheckedId())
        holder.radioGroup.setOnCheckedChangeListener { group, checkedId ->
          onRockRatingChanged(group, checkedId)
        }
      }
      is TitleViewHolder -> {
        holder.titleView.text = holder.itemView.context.getString(R.string.ratings_section_title)
      }
    }
  }

  private fun onRockRatingChanged(group: RadioGroup?, checkedId: Int) {
    // GradeSystem.fromId maps the checked view id back to a grade system, which is stored at once.
    AppPreferences.rockRating = GradeSystem.fromId(checkedId)
  }

  companion object {
    // View type of the section title row placed before the expandable rows
    private val ratingViewType: Int = 3
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      ratingViewType -> TitleViewHolder(parent)
      RowType.Body.code -> RockRatingHolder(parent)
      else -> super.onCreateViewHolder(parent, viewType)
    }
  }

  /**
   * Example: position 0 returns the title type, position 1 asks the base adapter about its
   * position 0, position 2 about its position 1, and so on.
   */
  override fun getItemViewType(position: Int): Int {
    return when (position) {
      0 -> ratingViewType
      else -> super.getItemViewType(position-1)
    }
  }

  override fun getItemCount(): Int {
    // The extra row is the section title placed before the base adapter's rows.
    return super.getItemCount() + 1
  }
}
