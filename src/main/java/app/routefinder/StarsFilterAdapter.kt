/*
 * Filters by a minimum community star rating, shown as one expandable section. The title row shows
 * the current rating as small stars while collapsed. When expanded, the adapter shows an editable
 * star row instead. Tapping the title flips expanded. A user edit first reports the whole-number
 * rating to the listener, then stores it and rebinds the rows.
 */
package app.routefinder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ExpandableSectionAdapter
import app.common.inflateView
import com.raltaren.android.R
import com.raltaren.android.widget.EditableStarView
import com.raltaren.android.widget.SmallStarView
import net.daldetra.aputils.widget.starview.StarView

class StarsFilterAdapter(
    rating: Int,
    val listener: RatingListener
) : ExpandableSectionAdapter() {

    /**
     * Holds the current minimum; 0 means no stars are chosen. It is set in init and updated on
     * each edit.
     */
    var rating: Int


    interface RatingListener {
        fun onRatingSelected(rating: Int)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleStarsHolder) {
            holder.valueStarsView.rating = rating.toFloat()
            holder.itemView.setOnClickListener { onItemClicked(this@StarsFilterAdapter) }
            // INVISIBLE rather than GONE keeps the row's layout stable while the stars are hidden.
            holder.valueStarsView.visibility = if (expanded) View.INVISIBLE else View.VISIBLE
            // The plus mark shows only for a chosen rating while collapsed. For example, rating 2
            // when collapsed is visible, but rating 0 or any expanded state hides it.
            holder.plusImageView.visibility =
                if (rating > 0 && !expanded) View.VISIBLE else View.INVISIBLE
            // The arrow turns between -90 and 90 degrees to show the open or closed state.
            holder.expandIcon.rotation = if (expanded) -90f else 90f
        } else if (holder is EditableStarsHolder) {
            holder.editableStarsView.rating = rating.toFloat()
            holder.editableStarsView.ratingChangedListener = object :
                StarView.RatingChangedListener {
                // The float is truncated by toInt, so 2.5 becomes 2 before it is reported and
                // stored. Rebinding afterwards refreshes the title row's stars and plus mark.
                override fun onRatingChanged(newRating: Float, fromUser: Boolean) {
                    listener.onRatingSelected(newRating.toInt())
                    rating = newRating.toInt()
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the title code gets the editable row.
        return if (viewType == ExpandableSectionAdapter.RowType.Title.code) {
            TitleStarsHolder(parent)
        } else {
            EditableStarsHolder(parent)
        }
    }

    /**
     * Flips the flag on the adapter passed in, which is always this adapter at the call site.
     */
    private fun onItemClicked(adapter: StarsFilterAdapter) {
        adapter.expanded = !adapter.expanded
    }

    inner class TitleStarsHolder : RecyclerView.ViewHolder {
        private val titleTextView: TextView
        val valueStarsView: SmallStarView
        val plusImageView: ImageView
        private val topSeparator: View
        val expandIcon: View

        constructor(parent: ViewGroup) : super(
            parent.inflateView(
                R.layout.route_finder_stars_title_row_item
            )
        ) {
            titleTextView = itemView.findViewById(R.id.title_text_view)
            valueStarsView = itemView.findViewById(R.id.value_stars_view)
            plusImageView = itemView.findViewById(R.id.stars_plus_image_view)
            topSeparator = itemView.findViewById(R.id.top_separator)
            expandIcon = itemView.findViewById(R.id.expand_icon)
            valueStarsView.displayMode = StarView.DisplayMode.All
            valueStarsView.ratingStyle = StarView.RatingStyle.Community
            valueStarsView.ratingMode = StarView.RatingMode.Normal
            // The title and editable views share the same four-star community setup, so one rating
            // value displays the same in both.
            valueStarsView.maxStars = 4
        }
    }

    inner class EditableStarsHolder : RecyclerView.ViewHolder {
        val editableStarsView: EditableStarView

        constructor(parent: ViewGroup) : super(
            parent.inflateView(
                R.layout.route_finder_stars_filter_item
            )
        ) {
            editableStarsView = itemView.findViewById(R.id.editable_stars_view)
            editableStarsView.displayMode = StarView.DisplayMode.All
            editableStarsView.ratingStyle = StarView.RatingStyle.Community
            editableStarsView.ratingMode = StarView.RatingMode.Normal
            editableStarsView.maxStars = 4
        }
    }

    /**
     * Runs after the property declaration and copies the constructor value into it.
     */
    init {
        this.rating = rating
    }
}
