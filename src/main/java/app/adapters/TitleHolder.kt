/*
 * Inflates the section title layout and looks up its title text and action button for adapters to
 * fill; in the code here, RoutesAdapter sets only the title.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class TitleHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.text_section_title_item)) {
    val titleText: TextView = this.itemView.findViewById<TextView>(R.id.title_text_view)
    val actionButton: Button = this.itemView.findViewById<Button>(R.id.action_button)
}
