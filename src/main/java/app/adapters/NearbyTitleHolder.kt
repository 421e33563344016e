/*
 * Holds the nearby section title row; it only inflates a fixed layout.
 */
package app.adapters

import android.view.ViewGroup
import app.common.inflateView
import com.raltaren.android.R

class NearbyTitleHolder (parent: ViewGroup) : androidx.recyclerview.widget.RecyclerView.ViewHolder(parent.inflateView(R.layout.home_nearby_title_item)) {

}
