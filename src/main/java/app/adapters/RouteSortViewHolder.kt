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

/**
 * Row holding the route sort tabs and filter buttons, and also acting as the RouteFinderView.
 */
class RouteSortViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_sort_item)), RouteFinderView {

    interface RouteSortListener {
        fun onShow()
        fun onHide()
        fun onSelect()
        fun onDeselect()
        fun onReset()
    }

    /**
     * Null until setListener is called; until then every view-state call below does nothing.
     */
    private var listener: RouteSortListener? = null

    val routeSortTabLayout: TabLayout = itemView.findViewById(R.id.route_sort_tab_layout)
    val filterButton: Button = itemView.findViewById(R.id.filter_button)

    private val context = itemView.context

    val filterButtonScrollView: View = itemView.findViewById(R.id.filter_button_scroll_view)
    override val bottomBar: LinearLayout? = itemView.findViewById(R.id.filter_buttons_layout)
    val unsortedTitleView: TextView = itemView.findViewById(R.id.unsorted_title_view)
    override fun getContext(): Context? = context
    /**
     * Each RouteFinderView state call only forwards to one listener callback as paired below; none
     * touch the views here.
     */
    override fun hideLoading() { listener?.onReset() }
    override fun showContent() { listener?.onShow() }
    override fun showEmpty() { listener?.onHide() }
    override fun showError() { listener?.onSelect() }
    override fun showLoading() { listener?.onDeselect() }

    fun setListener(listener: RouteSortListener?) {
        this.listener = listener
    }
}
