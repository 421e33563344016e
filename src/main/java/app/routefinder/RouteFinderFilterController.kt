/*
 * Shows the route finder's filter and sort panel and sends each change to the presenter as it
 * happens. setupAdapter stacks several sections into one BaseRecyclerAdapter: sort (optional),
 * route type and rating, stars, pitches, and a toggle row with reset and close. Each section
 * callback copies currentFilter, changes some fields and passes the copy to updateFilter. The
 * presenter reports the matching route count through the callbacks registered on attach, and
 * updateHeader then refreshes the title and the apply button. Cancel sends initialFilter back to
 * the presenter, while apply only closes the panel.
 */
package app.routefinder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.TrackedScreen
import app.common.dpToPx
import app.common.formatNumber
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.RecyclerSyncController
import app.controller.ViewAttachListener
import app.core.AnalyticsScreen
import app.adapters.BaseRecyclerAdapter
import com.raltaren.android.R

class RouteFinderFilterController : RecyclerSyncController, ViewAttachListener, RouteFilterCallbacks {
    override lateinit var recyclerView: RecyclerView
    private var rootView: View? = null

    /**
     * Both flags come from the bundle and are false when their keys are absent, since
     * Bundle.getBoolean defaults to false.
     */
    private val showSort: Boolean
    private val showGroup: Boolean
    /**
     * Kept unchanged so cancel can restore the options the panel opened with.
     */
    private val initialFilter: RouteFinderOptions?
    var currentFilter: RouteFinderOptions?
        private set
    /**
     * When this is null, changes reach nobody and the header reads a count of 0.
     */
    var presenter: RouteFinderHost? = null
    /**
     * These two heights are passed to scheduleHeightUpdate on attach and after every adapter data
     * change.
     */
    val peekHeight = 80.dpToPx()
    val expandedHeight = 150.dpToPx()

    constructor(bundle: Bundle) : super(bundle) {
        showSort = bundle.getBoolean(KEY_SHOW_SORT)
        showGroup = bundle.getBoolean(KEY_SHOW_GROUP)
        initialFilter = RouteFinderOptions.fromBundle(bundle)
        // currentFilter starts as the same object as initialFilter, so the callbacks copy it
        // before editing and never change initialFilter in place.
        currentFilter = initialFilter
    }

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.RouteFinderFilterSort

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
            title = "",
            showBar = true,
            showHome = false,
            customTitleLayout = R.layout.side_buttons_toolbar,
            showClose = false
        )
    }

    protected override fun onAttach(view: View) {
        super.onAttach(view)
        // Registration here is paired with unregistering in onDetach, so count updates arrive only
        // while the view is attached.
        presenter?.registerCountCallbacks(this)
        scheduleHeightUpdate(true, peekHeight, expandedHeight)
    }

    protected override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view =
            inflater.inflate(R.layout.controller_route_finder_filter, container, false)
        recyclerView = view.findViewById<View>(R.id.route_finder_filter_recyclerview) as RecyclerView
        // The layout manager is set only when an activity is available.
        activity?.let { recyclerView.setLayoutManager(LinearLayoutManager(it)) }
        setupAdapter()
        return view
    }

    protected override fun onDetach(view: View) {
        super.onDetach(view)
        presenter?.unregisterCountCallbacks(this)
    }

    /**
     * Rebuilds every section from currentFilter and replaces the adapter. It runs from
     * onCreateView and again after reset. When there is no filter, the defaults are sort Stars, no
     * type, no rock types, ratings 0, stars 0, pitches 0 and no grouping.
     */
    fun setupAdapter() {
        val baseAdapter = BaseRecyclerAdapter()
        if (showSort) {
            val currentSort = currentFilter?.sortType ?: SortOrder.Stars
            baseAdapter.addAdapter(SortAdapter(currentSort,
                object : SortAdapter.OnSortChangedListener {
                    override fun onSortChanged(sort: SortOrder) {
                        // The copy keeps the shared instance untouched. After a reset
                        // currentFilter is null, so a fresh default object is built instead.
                        val filter = currentFilter?.let { RouteFinderOptions.copy(it) } ?: RouteFinderOptions.createDefault()
                        filter.sortType = sort
                        updateFilter(filter)
                    }
                }))
        }
        val type = currentFilter?.type
        val rockTypes: Set<ClimbingStyle> = currentFilter?.rockRouteTypes ?: emptySet()
        val minRating = currentFilter?.minRating ?: 0
        val maxRating = currentFilter?.maxRating ?: 0
        val routeFinderAdapter: RouteFinderAdapter =
            RouteFinderAdapter(type, rockTypes, minRating, maxRating,
                object : RouteFinderAdapter.FilterChangeListener {
                    override fun onFilterChanged(
                        type: RouteType,
                        rockTypes: Set<ClimbingStyle>,
                        minRating: Int,
                        maxRating: Int
                    ) {
                        val filter = currentFilter?.let { RouteFinderOptions.copy(it) } ?: RouteFinderOptions.createDefault()
                        filter.type = type
                        filter.rockRouteTypes = rockTypes
                        filter.minRating = minRating
                        filter.maxRating = maxRating
                        updateFilter(filter)
                    }
                })
        // With no sort section above it, the route section opens already expanded.
        if (!showSort) {
            routeFinderAdapter.expanded = true
        }
        baseAdapter.addAdapter(routeFinderAdapter)
        val minStars = currentFilter?.minStars ?: 0
        baseAdapter.addAdapter(StarsFilterAdapter(minStars, object : StarsFilterAdapter.RatingListener {
            override fun onRatingSelected(rating: Int) {
                val filter = currentFilter?.let { RouteFinderOptions.copy(it) } ?: RouteFinderOptions.createDefault()
                filter.minStars = rating
                updateFilter(filter)
            }
        }))
        val minPitches = currentFilter?.minPitches ?: 0
        val maxPitches = currentFilter?.maxPitches ?: 0
        val pitchesAdapter: PitchesAdapter =
            PitchesAdapter(minPitches, maxPitches, object : PitchesAdapter.OnPitchesChangedListener {
                override fun onPitchesChanged(minPitches: Int, maxPitches: Int) {
                    val filter = currentFilter?.let { RouteFinderOptions.copy(it) } ?: RouteFinderOptions.createDefault()
                    filter.minPitches = minPitches
                    filter.maxPitches = maxPitches
                    updateFilter(filter)
                }
            })
        baseAdapter.addAdapter(pitchesAdapter)

        val groupByArea = currentFilter?.groupByArea ?: false
        baseAdapter.addAdapter(FilterToggleAdapter(groupByArea, showGroup,
            object : FilterToggleAdapter.FilterToggleListener {
                override fun onClose() {
                    (this@RouteFinderFilterController.parentController as? ImmersiveController)?.popController()
                }

                // The filter is cleared first, so the rebuild below shows every section at its
                // default. The presenter receives null.
                override fun onReset() {
                    updateFilter(null)
                    this@RouteFinderFilterController.setupAdapter()
                }

                override fun onGroupByAreaChanged(checked: Boolean) {
                    val filter = currentFilter?.let { RouteFinderOptions.copy(it) } ?: RouteFinderOptions.createDefault()
                    filter.groupByArea = checked
                    updateFilter(filter)
                }
            }))
        // Any change in the composite list alters its content height, so the height is scheduled
        // again for changes, inserts and removals.
        baseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                scheduleHeightUpdate(true, peekHeight, expandedHeight)
            }

            public override fun onItemRangeInserted(start: Int, count: Int) {
                scheduleHeightUpdate(true, peekHeight, expandedHeight)
            }

            public override fun onItemRangeRemoved(start: Int, count: Int) {
                scheduleHeightUpdate(true, peekHeight, expandedHeight)
            }
        })
        recyclerView.setAdapter(baseAdapter)
    }

    /**
     * Stores the object as given, with no copy. Every section callback and reset pass through
     * here, so the presenter hears each change immediately.
     */
    fun updateFilter(updatedFilter: RouteFinderOptions?) {
        currentFilter = updatedFilter
        presenter?.onOptionsChanged(updatedFilter)
    }

    /**
     * Called by the presenter once it has counted routes for the latest options.
     */
    override fun onRoutesCountChanged(count: Int) {
        updateHeader()
    }

    /**
     * The toolbar view arrives separately from onCreateView. Until it is stored, updateHeader does
     * nothing.
     */
    override fun onTitleViewInflated(view: View) {
        rootView = view
        view.findViewById<View?>(R.id.cancel_button)?.setOnClickListener { view ->
            onCancelClicked(
                view
            )
        }
        rootView?.findViewById<View?>(R.id.apply_button)?.setOnClickListener { view ->
            onApplyClicked(
                view
            )
        }
        updateHeader()
    }

    /**
     * Reads the count from the presenter, or 0 when there is none. For example, a count of 12
     * gives the formatted plural subtitle in white with apply enabled, while a count of 0 turns
     * the title red and disables apply.
     */
    fun updateHeader() {
        rootView?.let { rootView->
            val titleTextView = rootView.findViewById<TextView>(R.id.title_text_view)
            val applyButton = rootView.findViewById<View>(R.id.apply_button)
            val count = presenter?.routeCount ?: 0

            titleTextView.text = rootView.context.getResources().getQuantityString(
                R.plurals.routefinder_routes_subtitle,
                count,
                formatNumber(count)
            )
            if (count > 0) {
                titleTextView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.white
                    )
                )

                applyButton.setEnabled(true)
            } else {
                titleTextView.setTextColor(
                    ContextCompat.getColor(
                        rootView.context,
                        R.color.appRed
                    )
                )
                applyButton.setEnabled(false)
            }
        }
    }

    /**
     * Restores the opening options on the presenter, undoing the live changes, and then closes the
     * panel. currentFilter itself is left as edited.
     */
    private fun onCancelClicked(view: View) {
        presenter?.onOptionsChanged(initialFilter)
        (this@RouteFinderFilterController.parentController as? ImmersiveController)?.popController()
    }

    /**
     * Nothing needs to be sent here, because updateFilter already reported every change.
     */
    private fun onApplyClicked(view: View) {
        (this@RouteFinderFilterController.parentController as? ImmersiveController)?.popController()
    }

    companion object {
        val KEY_SHOW_GROUP: String = "SHOW_GROUP"
        val KEY_SHOW_SORT: String = "SHOW_SORT"
    }
}
