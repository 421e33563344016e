/*
 * Expandable settings section for choosing the boulder grade system. The base adapter supplies the
 * row structure. The title row shows the current choice, and the body row holds a radio group tied
 * to AppPreferences.boulderRating. Every change in the radio group writes straight to preferences.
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
import app.elvevik.BoulderGradeSystem

class BoulderRatingAdapter(private val context: Context) : ExpandableSectionAdapter() {

  inner class BoulderRatingHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.settings_boulder_rating_body_row)) {
    val radioGroup = itemView.findViewById<RadioGroup>(R.id.radio_selector)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The base binding runs first. The code below only sets text and radio state on the holder
    // types it recognises.
    super.onBindViewHolder(holder, position)

    (holder as? ExpandTitleHolder)?.let {
      it.titleView.text = context.getText(R.string.boulder_rating_title)
      it.valueView.text = AppPreferences.boulderRating.getDisplayText(context)
    }

    holder.asBoulderBody()?.let {
      // The stored choice is checked before this bind's listener is set, so restoring it does not
      // go through onBoulderRatingChanged from this bind.
      it.radioGroup.check(AppPreferences.boulderRating.getCheckedId())
      it.radioGroup.setOnCheckedChangeListener { group, checkedId ->
        onBoulderRatingChanged(group, checkedId)
      }
    }
  }

  private fun onBoulderRatingChanged(group: RadioGroup?, checkedId: Int) {
    // The checked view id is mapped back to a grade system by BoulderGradeSystem.fromId and stored
    // at once.
    AppPreferences.boulderRating = BoulderGradeSystem.fromId(checkedId)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Only the body row type is created here. Every other view type is left to the base adapter.
    return if (viewType == RowType.Body.code) {
      BoulderRatingHolder(parent)
    } else {
      super.onCreateViewHolder(parent, viewType)
    }
  }

  private fun RecyclerView.ViewHolder.asBoulderBody(): BoulderRatingHolder? {
    return if (this is BoulderRatingHolder) this else null
  }
}
