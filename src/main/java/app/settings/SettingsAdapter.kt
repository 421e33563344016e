/*
 * Shows a two-row storage section, with a title row at position 0 and a button row after it.
 * getItemViewType maps each position to a SectionType value, onCreateViewHolder turns that value
 * back into a holder, and onBindViewHolder fills the title from a string resource or attaches the
 * handler passed in at construction to the button.
 */
package app.settings

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class SettingsAdapter(private val photoStorageHandler: (View) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The count is fixed, so getItemViewType only ever sees positions 0 and 1.
     */
    override fun getItemCount(): Int = 2

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> SectionType.Title.value
            else -> SectionType.Body.value
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ButtonViewHolder -> {
                holder.storageButton.setOnClickListener(photoStorageHandler)
            }

            is TitleViewHolder -> {
                holder.titleView.text = holder.itemView.context.getString(R.string.storage_section_title)
            }
        }
    }

    /**
     * Any view type other than the two SectionType values throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder = when (viewType) {
        SectionType.Title.value -> TitleViewHolder(parent)
        SectionType.Body.value -> ButtonViewHolder(parent)
        else -> throw IllegalArgumentException("Unknown View Type")
    }

    inner class ButtonViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.storage_login_row)) {
        val storageButton: Button = itemView.findViewById(R.id.photo_storage_space_button)
    }
}
