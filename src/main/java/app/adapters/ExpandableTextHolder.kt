/*
 * Row holder that inflates the expandable text body layout and exposes its content text view for
 * an adapter to fill.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class ExpandableTextHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.expandable_text_section_body_item)) {
    val contentText: TextView = this.itemView.findViewById<TextView>(R.id.content_text_view)
}
