/*
 * Header row for a route list, holding sort tabs, a filter button and a row of filter chips, which
 * it exposes through RouteFinderView. All views are looked up once, when the holder is built. Chip
 * removal callbacks arriving through RouteFinderView are relayed unchanged to the
 * RouteSortListener passed to setListener. The owner must therefore call setListener before
 * removals have any effect.
 */
package app.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import app.routefinder.RouteFinderView
import com.google.android.material.tabs.TabLayout
import com.raltaren.android.R

class RouteSortViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_sort_item)), RouteFinderView {

    /**
     * Owner-side counterpart of the RouteFinderView removal callbacks, with one method per filter
     * kind.
     */
    interface RouteSortListener {
        fun onGroupByAreaRemoved()
        fun onTypeRemoved()
        fun onSortRemoved()
        fun onMinStarsRemoved()
        fun onPitchesRemoved()
    }

    /**
     * Null until setListener is called; until then every chip callback below does nothing.
     */
    private var listener: RouteSortListener? = null

    val routeSortTabLayout: TabLayout = itemView.findViewById(R.id.route_sort_tab_layout)
    val filterButton: Button = itemView.findViewById(R.id.filter_button)

    /**
     * Taken from itemView at construction and returned by getContext on the RouteFinderView side.
     */
    private val context = itemView.context

    val filterButtonScrollView: View = itemView.findViewById(R.id.filter_button_scroll_view)
    /**
     * Declared nullable, so code reading it through RouteFinderView has to handle a missing
     * layout.
     */
    override val filterButtonsLayout: LinearLayout? = itemView.findViewById(R.id.filter_buttons_layout)
    val unsortedTitleView: TextView = itemView.findViewById(R.id.unsorted_title_view)
    override fun getContext(): Context? = context
    /**
     * Each chip callback only forwards to the listener's callback of the same name; none
     * touch the views here.
     */
    override fun onPitchesRemoved() { listener?.onPitchesRemoved() }
    override fun onGroupByAreaRemoved() { listener?.onGroupByAreaRemoved() }
    override fun onTypeRemoved() { listener?.onTypeRemoved() }
    override fun onSortRemoved() { listener?.onSortRemoved() }
    override fun onMinStarsRemoved() { listener?.onMinStarsRemoved() }

    /**
     * Passing null detaches the owner, and later removal callbacks are then dropped.
     */
    fun setListener(listener: RouteSortListener?) {
        this.listener = listener
    }
}
