/*
 * A route row that also lists a user's ticks below the route, newest date string first. bind first
 * runs the base RouteViewHolder binding, then shades the row by position. For a UserRoute it then
 * rebuilds the tick list from scratch, inflating one TickItemHolder per tick into tickListLayout
 * and keeping each one in tickViews. The ticks property exposes those holders so an adapter can
 * attach listeners once bind has returned.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.raltaren.android.R
import com.raltaren.android.model.RouteRepresentable
import com.raltaren.android.model.UserRoute
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.Sort
import java.text.DateFormat

class RouteTickViewHolder(
        parent: ViewGroup,
        private val displayDateFormat: DateFormat
        ): RouteViewHolder(parent, R.layout.route_tick_item) {

    private val tickListLayout: LinearLayout = itemView.findViewById(R.id.tick_list_layout)
    
    /**
     * Rebuilt on each bind for a UserRoute. For any other route it keeps whatever the last
     * UserRoute bind left.
     */
    private val tickViews: MutableList<TickItemHolder> = mutableListOf()
    val ticks: List<TickItemHolder> get() = tickViews

    override fun bind(
            route: RouteRepresentable,
            position: Int,
            showAreaChain: Boolean,
            queryUserRoute: Boolean,
            expanded: Boolean,
            realm: Realm?,
            compositeDisposable: CompositeDisposable) {

        // queryUserRoute is always passed as false, whatever the caller gave. The UserRoute case
        // is handled below through applyUserRoute.
        super.bind(
                route,
                position,
                showAreaChain,
                false,
                expanded,
                realm,
                compositeDisposable
        )

        // Alternates row shading by position: for example, position 4 is white and position 5 is
        // gray.
        if (position % 2 == 0) {
            itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.white_list_item_background)
        } else {
            itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.gray_list_item_background)
        }

        if (route is UserRoute) {
            applyUserRoute(route)

            // lay out a view for each tick
            tickListLayout.removeAllViews()
            // Clearing both keeps the holder list and the layout in step. It also stops ticks from
            // a previously bound route from piling up when this holder is recycled.
            tickViews.clear()
            // Gap in pixels between consecutive tick views.
            val minPadding = itemView.context.resources.getDimension(R.dimen.unit2)
            // Sorted by the dateString field in descending order. This is an order on that field's
            // values, not on parsed dates.
            route.ticks.sort("dateString", Sort.DESCENDING).withIndex().forEach { (index, tick) ->
                val tickView = TickItemHolder(itemView as ViewGroup, displayDateFormat)
                tickView.bind(route, tick)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The first tick gets no top margin, so with three ticks only the second and third
                // are spaced by minPadding.
                if (index > 0) {
                    params.topMargin = minPadding.toInt()
                }
                tickListLayout.addView(tickView.itemView, params)
                tickViews.add(tickView)
            }
            // The row's height changes with the number of ticks, so a new layout pass is
            // requested.
            itemView.requestLayout()
        }
    }
}
