/*
 * Row holder that inflates the expand item of a route list and exposes its button for the adapter
 * to wire a click to.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class ExpandButtonHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflateView(R.layout.expand_route_list_item)) {

    var expandButton: Button = itemView.findViewById(R.id.expand_button)
}
