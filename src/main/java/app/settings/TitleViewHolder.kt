/*
 * Inflates the section title row and holds its TextView, whose text SettingsAdapter sets when
 * binding.
 */
package app.settings

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class TitleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.settings_section_title_item)) {
    val titleView: TextView = itemView.findViewById(R.id.title_text_view)
}
