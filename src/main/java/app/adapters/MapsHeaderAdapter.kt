/*
 * Shows a fixed two-row header for the maps screen: a TitleHolder with the maps title at position
 * 0 and a DirectionsHolder at position 1. The DirectionsHolder's button reports to the
 * DirectionsListener. getItemViewType maps each position to the enum's view type value, and
 * onCreateViewHolder builds the holder for that value.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import android.view.ViewGroup
import com.raltaren.android.R

class MapsHeaderAdapter(private val listener: DirectionsListener) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * These values, starting at 1, are what RecyclerView passes back as viewType.
     */
    enum class MapsHeaderViewType(val value: Int) {
        Title(1),
        Body(2)
    }

    override fun getItemCount(): Int {
        // Always two rows, so position 1 is the only body row.
        return 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        if (viewType == MapsHeaderViewType.Title.value) {
            holder = TitleHolder(parent)
        } else if (viewType == MapsHeaderViewType.Body.value) {
            holder = DirectionsHolder(parent)
        } else {
            throw IllegalArgumentException("Unknown view type $viewType")
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            MapsHeaderViewType.Title.value
        else
            MapsHeaderViewType.Body.value
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is TitleHolder) {
            holder.titleText.text = holder.itemView.context.resources.getString(R.string.maps_title)
        } else if (holder is DirectionsHolder) {
            holder.directionsButton.setOnClickListener {
                listener.onDirectionsClick()
            }
        }
    }
}
