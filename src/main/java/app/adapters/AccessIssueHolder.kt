/*
 * Holds one row of the access-issue list. It inflates the item layout into the parent and exposes
 * the title, content and expand-arrow views for an adapter to fill.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class AccessIssueHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflateView(R.layout.access_issue_item)) {

    val titleView: TextView = itemView.findViewById(R.id.title_text_view)
    val contentView: TextView = itemView.findViewById(R.id.content_text_view)
    val expandImage: ImageView = itemView.findViewById(R.id.exp_cont_image_view)
}
