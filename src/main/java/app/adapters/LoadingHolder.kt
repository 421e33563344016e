/*
 * Holds a loading row inflated from its layout and exposes its progress bar for the adapter to
 * control.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

class LoadingHolder (parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.home_loading_item)) {

    val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
}
