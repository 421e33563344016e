package app.adapters

import android.view.ViewGroup
import app.common.inflateView
import com.raltaren.android.R

/**
 * Static row shown in place of the package list when no packages could be loaded.
 */
class ErrorHolder (parent: ViewGroup) : androidx.recyclerview.widget.RecyclerView.ViewHolder(parent.inflateView(R.layout.home_error_item)) {

}
