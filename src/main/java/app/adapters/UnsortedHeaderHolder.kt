/*
 * Holder for the header row of unsorted routes; it only inflates its layout and has no views to
 * bind.
 */
package app.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class UnsortedHeaderHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        parent.inflateView(R.layout.unsorted_routes_header_item)
    )
