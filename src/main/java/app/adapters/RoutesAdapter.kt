/*
 * Lists routes in a RecyclerView, with an optional header row that is either a plain classics
 * title or a sort tab bar with a filter button. In sort mode, Realm results are split into a
 * sorted section and an unsorted section with its own header, and the sorted section is re-sorted
 * by position or by title. getItemCount, getItemViewType, getItemId and getRoute all derive the
 * row layout from the same state: titleMode, collapsed, sortOrder and the two sections. That is
 * why a change to one of them must be matched in the others. Route clicks, tab picks and removed
 * filter settings are reported to the RouteListener. When realmEnabled is set, a user Realm stays
 * open until clearSubscriptions closes it.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.RealmProvider
import logging.Logger
import app.routefinder.RouteFinderOptions
import app.routefinder.SectionBinder
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.InstallableModel
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteRepresentable
import com.raltaren.android.model.UserRoute
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

open class RoutesAdapter(
    open val listener: RouteListener,
    routes: List<RouteRepresentable>,
    private val titleMode: TitleMode,
    private var collapsed: Boolean = false,
    selectedSort: SortOrder = SortOrder.LeftToRight,
    private val showBadges: Boolean = true,
    private val realmEnabled: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    TabLayout.OnTabSelectedListener,
    RouteSortViewHolder.RouteSortListener {
    /**
     * Sets what row 0 is: None means there is no header and routes start at position 0, Classics
     * gives a TitleHolder and Sort gives a RouteSortViewHolder.
     */
    enum class TitleMode(private val code: Int) {
        None(-1),
        Classics(0),
        Sort(1)
    }

    /**
     * code is also the index of the matching tab in the sort TabLayout, both when a tab is read in
     * onTabSelected and when a tab is selected during bind.
     */
    enum class SortOrder(val code: Int) {
        LeftToRight(0),
        AToZ(1),
        RightToLeft(2);

        companion object {
            fun fromIndex(index: Int): SortOrder {
                // An index with no matching code throws IllegalArgumentException.
                return SortOrder.values().find { it.code == index } ?: throw IllegalArgumentException("Unknown index $index")
            }
        }
    }

    /**
     * getItemViewType returns these codes, and getItemId turns the codes of non-route rows into
     * negative ids.
     */
    enum class ViewType(val code: Int) {
        Header(0),
        UnsortedHeader(1),
        Route(2),
        Expand(3)
    }

    interface RouteListener {
        fun onDeleteClick(routeId: Int)
        fun onRouteClick(routeId: Int, packageId: Int?)
        fun onFilterClick()
        fun onSortOrderChanged(sortOrder: SortOrder)
        fun onFilterChanged(filter: RouteFinderOptions)
    }

    /**
     * Row count after the last setRoutes; the next call uses it to work out which rows to report
     * as inserted or removed.
     */
    private var lastItemCount = 0

    /**
     * In sort mode, holds the routes whose positionInArea is below unsortedPosition, in the
     * current sortOrder. It stays null when setRoutes gets anything other than RealmResults.
     */
    private var sortedRoutes: RealmResults<Route>? = null
    /**
     * In sort mode, holds the routes whose positionInArea equals unsortedPosition, ordered by
     * sortTitle; they are shown after their own header row.
     */
    private var unsortedRoutes: RealmResults<Route>? = null

    private var editMode = false
    /**
     * When not null, every route row whose id is not in this list shows its filter fade view, and
     * the header shows its filter button row.
     */
    private var highlightedIds: List<Int>? = null

    private var filter: RouteFinderOptions? = null
    private var sortOrder = SortOrder.LeftToRight
    private var routes: List<RouteRepresentable> = emptyList()

    private val subscriptions = CompositeDisposable()
    private var realm: Realm? = null

    init {
        // Stable ids let RecyclerView match rows across the range notifications sent by setRoutes
        // and the expand click.
        this.setHasStableIds(true)
        if (realmEnabled) {
            this.realm = RealmProvider.openUserRealm(AppServices)
        }
        // setRoutes runs before setSortOrder, so sortedRoutes already exists when the first sort
        // is applied.
        this.setRoutes(routes)
        this.setSortOrder(selectedSort)
    }

    val isCollapsed: Boolean
        get() = collapsed

    /**
     * This only stores the flag and sends no notification, so the change shows up the next time
     * the count is read or the rows are rebound.
     */
    fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
    }

    fun setHighlightedIds(ids: List<Int>?) {
        this.highlightedIds = ids
        this.notifyItemRangeChanged(0, this.itemCount)
    }

    fun setFilter(filter: RouteFinderOptions?) {
        this.filter = filter
        this.notifyItemRangeChanged(0, this.itemCount)
    }

    fun setSortOrder(value: SortOrder) {
        this.sortOrder = value

        // applySort does nothing outside sort mode, so there the order is stored but has no
        // effect.
        this.applySort(true)
    }

    /**
     * Re-sorts only sortedRoutes. unsortedRoutes keeps its title order, and routes keeps the title
     * order used for AToZ. With notify true, every row is rebound; setRoutes passes false and
     * sends its own notifications.
     */
    fun applySort(notify: Boolean) {
        if (this.titleMode == TitleMode.Sort) {
            when (this.sortOrder) {
                // While sortedRoutes is null, each branch leaves it null.
                SortOrder.LeftToRight -> this.sortedRoutes = this.sortedRoutes?.sort("positionInArea")
                SortOrder.RightToLeft -> this.sortedRoutes = this.sortedRoutes?.sort("positionInArea", Sort.DESCENDING)
                SortOrder.AToZ -> this.sortedRoutes = this.sortedRoutes?.sort("sortTitle", Sort.ASCENDING)
                else -> {
                }
            }

            if (notify) {
                this.notifyItemRangeChanged(0, this.itemCount)
            }
        }
    }

    fun setRoutes(routes: List<Any>) {
        // A copy: live results can change before their change reaches here, and the counts below must match the rows.
        this.routes = (routes as List<RouteRepresentable>).toList()
        if (this.titleMode == TitleMode.Sort) {
            val r = routes as? RealmResults<Route>

            if (r != null) {
                // In this case routes holds every route ordered by title; getRoute reads it in
                // AToZ order and when the sorted section is empty.
                this.routes = r.sort("sortTitle")
                // Both queries compare positionInArea with unsortedPosition to split r into the sorted
                // and unsorted sections.
                this.sortedRoutes = r
                    .where().lessThan("positionInArea", unsortedPosition).findAll()
                this.unsortedRoutes = r
                    .where().equalTo("positionInArea", unsortedPosition).sort("sortTitle").findAll()
            }
        }

        // false here, because the count-based notifications below already cover every row.
        this.applySort(false)

        val itemCount = this.itemCount
        // Example: going from 4 rows to 7 inserts rows 4 to 6 and rebinds rows 0 to 3; going from
        // 7 rows to 4 removes rows 4 to 6 and rebinds rows 0 to 3.
        val delta = itemCount - this.lastItemCount
        if (delta > 0) {
            this.notifyItemRangeInserted(this.lastItemCount, delta)
            this.notifyItemRangeChanged(0, this.lastItemCount)
        } else if (delta < 0) {
            this.notifyItemRangeRemoved(itemCount, -delta)
            this.notifyItemRangeChanged(0, this.itemCount)
        } else {
            this.notifyItemRangeChanged(0, this.itemCount)
        }

        this.lastItemCount = this.itemCount
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * The adapter's own sortOrder is not changed here; the new order is only passed to the
     * listener.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            val order = SortOrder.fromIndex(tab.position)
            this.listener.onSortOrderChanged(order)
        }
    }

    /**
     * Each of these removal callbacks copies the filter, clears one setting on the copy and passes
     * the copy to the listener, leaving this.filter unchanged; if no filter is set, nothing is
     * reported.
     */
    override fun onGroupByAreaRemoved() {
        val newFilter = this.filter?.let { RouteFinderOptions.copy(it) }
        newFilter?.resetGroupByArea()

        if (newFilter != null) {
            this.listener.onFilterChanged(newFilter)
        }
    }

    override fun onTypeRemoved() {
        val newFilter = this.filter?.let { RouteFinderOptions.copy(it) }
        newFilter?.resetType()

        if (newFilter != null) {
            this.listener.onFilterChanged(newFilter)
        }
    }

    override fun onSortRemoved() {
        val newFilter = this.filter?.let { RouteFinderOptions.copy(it) }
        newFilter?.resetSortType()

        if (newFilter != null) {
            this.listener.onFilterChanged(newFilter)
        }
    }

    override fun onMinStarsRemoved() {
        val newFilter = this.filter?.let { RouteFinderOptions.copy(it) }
        newFilter?.resetMinStars()

        if (newFilter != null) {
            this.listener.onFilterChanged(newFilter)
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * Example in Classics mode with 8 routes: collapsed gives 5 + 2 = 7 rows, and expanded gives
     * 9. In sort mode with 3 sorted and 2 unsorted routes, not collapsed, the count is 5 + 1 + 1 =
     * 7.
     */
    override fun getItemCount(): Int {
        var itemCount = this.routes.size

        if (itemCount > 0 && this.titleMode != TitleMode.None) {
            // Header plus either every route or the collapsed routes and the expand row
            itemCount = if (this.shouldShowExpand()) collapsedCount + 2 else itemCount + 1

            // The extra row is the unsorted header. It is left out in AToZ order and when the
            // sorted section is empty, because then all routes form one list.
            if (this.titleMode == TitleMode.Sort && this.hasUnsortedSection() && this.sortOrder != SortOrder.AToZ && !this.isSortedListEmpty) {
                itemCount++
            }
        }

        return itemCount
    }

    override fun getItemId(position: Int): Long {
        val viewType = this.getItemViewType(position)
        // Header, unsorted header and expand rows use the ids -1, -2 and -4, below any route id;
        // route rows use the route id.
        val code = when (viewType) {
            ViewType.Header.code -> ViewType.Header.code
            ViewType.UnsortedHeader.code -> ViewType.UnsortedHeader.code
            ViewType.Expand.code -> ViewType.Expand.code
            // Route rows use the route id, so two rows with the same route id would share an id.
            ViewType.Route.code -> this.getRoute(position)!!.id
            else -> throw IllegalArgumentException("Unknown view type")
        }

        if (viewType != ViewType.Route.code) return -1L - code
        return code.toLong()
    }

    /**
     * The checks run in order: the header first, then the expand row at the end, then in sort mode
     * the split between the sections. Example with 3 sorted and 2 unsorted routes: rows 1 to 3 are
     * sorted routes, row 4 is the unsorted header, and rows 5 and 6 are unsorted routes.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0 && this.titleMode != TitleMode.None) {
            return ViewType.Header.code
        } else if (position == this.itemCount - 1 && this.shouldShowExpand()) {
            return ViewType.Expand.code
        } else if (this.titleMode != TitleMode.Sort) {
            return ViewType.Route.code
        } else if (this.hasUnsortedSection() && this.sortOrder != SortOrder.AToZ) {
            if (position <= (this.sortedRoutes?.size ?: 0)) {
                return ViewType.Route.code
            } else if (position == (this.sortedRoutes?.size ?: 0) + (if (this.isSortedListEmpty) 0 else 1)) {
                return ViewType.UnsortedHeader.code
            } else {
                return ViewType.Route.code
            }
        } else {
            return ViewType.Route.code
        }
    }

    override fun onPitchesRemoved() {
        val newFilter = this.filter?.let { RouteFinderOptions.copy(it) }
        newFilter?.resetPitches()

        if (newFilter != null) {
            this.listener.onFilterChanged(newFilter)
        }
    }

    /**
     * Disposes the subscriptions handed to row binds and closes the user Realm; rows bound after
     * this get a null realm. It runs under the adapter's monitor, and any exception is logged
     * rather than thrown.
     */
    @Synchronized
    fun clearSubscriptions() {
        try {
            this.subscriptions.clear()
            this.realm?.close()
            this.realm = null
        } catch (e: Exception) {
            Logger.error(e, "Error clearing route user subscriptions")
        }
    }

    /**
     * True only in sort mode when every route is in the unsorted section; the header then shows
     * the unsorted title in place of the tabs.
     */
    val isSortedListEmpty: Boolean
        get() = this.hasUnsortedSection() && (this.sortedRoutes?.size ?: 0) == 0

    val isOverflowing: Boolean
        get() = this.routes.size > collapsedCount

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is RouteViewHolder) {
            val route = this.getRoute(i)!!
            val routeId = route.id

            // The package id comes from a UserRoute directly or from an installable route's
            // package reference; for any other route it stays null.
            var packageId: Int? = null
            if (route is UserRoute) {
                packageId = route.packageId
            } else if (route is InstallableModel) {
                val packageRef = route.packageRef

                if (packageRef != null) {
                    packageId = packageRef.id
                }
            }

            holder.bind(route, i, this.showBadges, this.realmEnabled, this.editMode, this.realm, this.subscriptions)

            holder.itemView.setOnClickListener {
                this.listener.onRouteClick(routeId, packageId)
            }

            // When the expand row is shown, the last route row sits just above it. That row drops
            // its separator and shows the fade only when more routes are hidden below.
            if (i == this.itemCount - (if (this.shouldShowExpand()) 2 else 1)) {
                holder.bottomSeparator.visibility = View.GONE
                holder.fadeView.visibility = if (this.shouldShowExpand()) View.VISIBLE else View.GONE
            } else {
                holder.fadeView.visibility = View.GONE
                holder.bottomSeparator.visibility = View.VISIBLE
            }

            holder.deleteButton?.setOnClickListener {
                this.listener.onDeleteClick(routeId)
            }

            if (this.highlightedIds != null) {
                holder.filterFadeView?.visibility = if (!this.highlightedIds!!.contains(route.id)) View.VISIBLE else View.GONE
            } else {
                holder.filterFadeView?.visibility = View.GONE
            }
        } else if (holder is RouteSortViewHolder) {
            // The listener is removed while the tab is selected in code, so the selection does not
            // call onTabSelected and report the order back to the listener.
            holder.routeSortTabLayout.removeOnTabSelectedListener(this)
            val tab = holder.routeSortTabLayout.getTabAt(this.sortOrder.code)
            tab?.select()
            holder.routeSortTabLayout.addOnTabSelectedListener(this)

            holder.filterButton.setOnClickListener {
                this.listener.onFilterClick()
            }

            holder.filterButtonScrollView.visibility = if (this.highlightedIds != null) View.VISIBLE else View.GONE

            SectionBinder.bind(holder, this.filter)

            holder.setListener(this)

            if (this.isSortedListEmpty) {
                // INVISIBLE keeps the tab bar's space in the layout while the unsorted title is
                // shown.
                holder.routeSortTabLayout.visibility = View.INVISIBLE
                holder.unsortedTitleView.visibility = View.VISIBLE
            } else {
                holder.routeSortTabLayout.visibility = View.VISIBLE
                holder.unsortedTitleView.visibility = View.INVISIBLE
            }
        } else if (holder is TitleHolder) {
            holder.titleText.text = holder.itemView.context.getText(R.string.area_classics)
        } else if (holder is ExpandButtonHolder) {
            // The count of all routes, shown in the button text.
            val originalCount = this.routes.size

            val expandClick = View.OnClickListener {
                val oldCount = this.itemCount

                // Clearing collapsed makes shouldShowExpand false, so every route is shown and the
                // expand row goes away.
                this@RoutesAdapter.collapsed = false
                val newCount = this.itemCount

                // Example with 8 routes in Classics mode: 7 rows become 9. Row 6, the former
                // expand row, and row 5, the last collapsed route whose fade and separator change,
                // are rebound, and 2 rows are inserted at position 7.
                this.notifyItemChanged(oldCount - 1)
                this.notifyItemChanged(oldCount - 2)
                this.notifyItemRangeInserted(oldCount, newCount - oldCount)
            }

            holder.expandButton.text = holder.itemView.context.getString(R.string.show_more_routes, originalCount)
            holder.expandButton.setOnClickListener(expandClick)
            holder.itemView.setOnClickListener(expandClick)
        } else if (holder !is UnsortedHeaderHolder) {
            throw IllegalArgumentException("Unknown view holder type")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ViewType.Header.code) {
            // Only Classics and Sort have a header row; in None mode getItemViewType never returns
            // Header, so that case throws here.
            holder = when (this.titleMode) {
                TitleMode.Classics -> TitleHolder(parent)
                TitleMode.Sort -> RouteSortViewHolder(parent)
                else -> throw IllegalArgumentException("Unknown Header State")
            }
        } else if (viewType == ViewType.Expand.code) {
            holder = ExpandButtonHolder(parent)
        } else if (viewType == ViewType.Route.code) {
            holder = RouteViewHolder(parent)
        } else if (viewType == ViewType.UnsortedHeader.code) {
            holder = UnsortedHeaderHolder(parent)
        } else {
            throw IllegalArgumentException("Unknown viewType")
        }

        return holder
    }

    fun hasUnsortedSection(): Boolean {
        return this.titleMode == TitleMode.Sort && (this.unsortedRoutes?.size ?: 0) > 0
    }

    /**
     * Maps an adapter position to its route, or returns null for header and expand rows.
     */
    fun getRoute(i: Int): RouteRepresentable? {
        if (this.titleMode == TitleMode.None) {
            // Return route
            try {
                // None has no header, so positions index routes directly; an out-of-range position
                // is logged to Crashlytics and returns null.
                return this.routes[i]
            } catch (e: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()

                crashlytics.log("getRoute routes[" + i + "] is " + this.routes.getOrNull(i)?.javaClass)
                crashlytics.recordException(e)
            }

            return null
        }

        // Header
        if (i == 0) {
            return null
        }

        if (i == this.itemCount - 1 && this.shouldShowExpand()) {
            return null
        }

        if (this.titleMode == TitleMode.Classics) {
            return this.routes[i - 1]
        }

        // In both cases the title-ordered routes list is read as one section after the header.
        if (this.isSortedListEmpty || this.sortOrder == SortOrder.AToZ) {
            return this.routes[i - 1]
        }

        // Sorted List
        if (this.hasUnsortedSection()) {
            if (i <= (this.sortedRoutes?.size ?: 0)) {
                return this.sortedRoutes?.get(i - 1)
            }

            // Skip the unsorted header row
            val unsortedIndex = i - 1 - (this.sortedRoutes?.size ?: 0) - 1

            // Example: with 3 sorted routes, position 5 maps to unsorted index 5 - 1 - 3 - 1 = 0.
            return this.unsortedRoutes?.get(unsortedIndex)
        } else {
            return this.sortedRoutes?.get(i - 1)
        }
    }

    fun shouldShowExpand(): Boolean {
        // The expand row shows while collapsed is true and there are more than collapsedCount
        // routes.
        return this.isOverflowing && this.collapsed
    }

    fun setEditMode(value: Boolean) {
        this.editMode = value
        // Edit mode reaches every row, so all rows are rebound.
        this.notifyDataSetChanged()
    }

    companion object {
        /**
         * Routes whose positionInArea equals this value form the unsorted section; routes below it
         * form the sorted section.
         */
        private val unsortedPosition = 999999
        /**
         * The number of routes shown while collapsed; isOverflowing, and so the expand row, depend
         * on the total being above it.
         */
        private val collapsedCount = 5
    }
}
