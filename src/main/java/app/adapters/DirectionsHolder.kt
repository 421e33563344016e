/*
 * Holds a directions row inflated from its layout, exposing the button an adapter attaches a click
 * handler to.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import app.common.inflateView
import com.raltaren.android.R

class DirectionsHolder(parent: ViewGroup) : androidx.recyclerview.widget.RecyclerView.ViewHolder(parent.inflateView(R.layout.directions_item)) {

    val directionsButton: View = itemView.findViewById(R.id.directions_button)
}
