/*
 * Holds the views of one area row inflated from area_item. AreaAdapter fills them, including the
 * ancestor titles in the chain view and the separator it hides on the last row.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R
import com.raltaren.android.widget.AreaChainView

class AreaViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.area_item)) {
  val titleText: TextView = itemView.findViewById(R.id.title_text_view)
  val detailText: TextView = itemView.findViewById(R.id.detail_text_view)
  val chainView: AreaChainView = itemView.findViewById(R.id.area_chain_view)
  val separator: View = itemView.findViewById(R.id.bottom_separator)
}
