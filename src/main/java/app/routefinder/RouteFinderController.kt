/*
 * Lists the routes of one area in one of two modes. Filter mode runs a sorted query built from
 * RouteFinderOptions, and Search mode runs a debounced, case-insensitive title search as the user
 * types. onCreateView builds the views and adapter and starts in Filter mode. onAttach loads the
 * area's name and total, wires the search stream and reloads or restores the active mode. Both
 * modes deliver async Realm results on the main thread into routeAdapter, update resultCount and
 * the subtitle, and swap between the list and an empty view. Scroll state, mode and search text
 * survive detach through fields and the saved view state, and each filter load is stored in
 * AppPreferences.
 */
package app.routefinder

import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.RoutesAdapter
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.common.formatNumber
import app.controller.BaseController
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ScrollToolbarHost
import app.controller.ViewAttachListener
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.route.RouteDetailController
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.Route
import io.realm.Case
import io.realm.Sort
import units.BundleBuilder
import java.util.concurrent.TimeUnit

/**
 * Also receives callbacks from the filter chips (the on*Removed methods), the route list
 * (onRouteClick) and the filter screen (onOptionsChanged), and each of these funnels into
 * loadRoutes or navigation.
 */
class RouteFinderController(args: Bundle) :
    BaseController(args), ViewAttachListener, RoutesAdapter.RouteListener, ScrollToolbarHost,
    RouteFinderHost, ViewTreeObserver.OnGlobalLayoutListener, RouteFinderView {

    private var recyclerView: RecyclerView? = null
    private var filterLayout: View? = null
    private var searchLayout: View? = null
    private var searchEditText: EditText? = null
    private var emptyView: View? = null
    private var emptyMessageView: TextView? = null
    private var clearButton: Button? = null
    /**
     * Public through an implemented interface rather than private like the other views.
     */
    override var filterButtonsLayout: LinearLayout? = null
    private var areaTitleView: View? = null
    override var toolbarView: View? = null
    /**
     * Changed only through switchMode. The search stream drops results unless this is Search, and
     * onAttach branches on it.
     */
    var mode: Mode = Mode.Filter
        private set
    /**
     * Read once from the arguments; Bundle.getInt gives 0 if the key is absent.
     */
    val areaId = args.getInt(AREA_ID_KEY)
    /**
     * Starts at 0, so the first global layout with a nonzero toolbar height scrolls the list to
     * the top.
     */
    private var lastLayoutHeight: Int = 0
    var areaName: String? = null
        private set
    /**
     * Stays 0 when no Area row matches areaId. It feeds the subtitle and picks the plural form.
     */
    private var areaRouteCount: Int = 0
    /**
     * Null means no result has been shown yet, and updateAreaTitle then shows only the area total.
     */
    var resultCount: Int? = null
    /**
     * Kept so they can be disposed in onDetach. filterSubscription is also replaced on every loadRoutes
     * call, so only the latest filter query feeds the list.
     */
    private var filterSubscription: Disposable? = null
    /**
     * Created on every onAttach and disposed in onDetach, so each attach has exactly one live
     * search stream.
     */
    private var searchSubscription: Disposable? = null

    lateinit var routeAdapter: RoutesAdapter
    /**
     * Holds one listener at a time: register replaces it and unregister clears it.
     */
    var resultsListener: RouteFilterCallbacks? = null
        private set
    /**
     * Scroll position captured in onDetach or read from saved state. It is applied to the first
     * result delivered afterwards and then cleared, so later results do not jump back.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * Search text waiting to be put back into the field after a restore.
     */
    private var pendingSearchTerm: String? = null
    /**
     * Starts from the stored preference, so the last filter carries over to new instances;
     * loadRoutes rewrites both.
     */
    private var filter: RouteFinderOptions? = AppPreferences.routeFinderFilter

    override fun createViewModel(): ControllerParams = ControllerParams("Route Finder", true, true, R.layout.area_nav_titleview)
    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.RouteFinder
    override val contentView: View? get() = recyclerView
    override fun getContext(): Context? = activity

    override fun onAttach(view: View) {
        super.onAttach(view)
        // If no Area has this id, the name and route count keep their previous values and the
        // title is not updated.
        RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java).equalTo("id", areaId).findFirst()?.also { area ->
            areaRouteCount = area.numRoutes
            areaName = area.title
            updateAreaTitle(areaName, null)
        }

        // Debouncing by 200 ms means only a pause in typing runs a query. switchMap drops the
        // stream of the previous term, so an older, slower query cannot overwrite newer results.
        searchEditText?.also { searchEdit ->
            searchSubscription = RxTextView.textChangeEvents(searchEdit).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .filter { value -> value.text().isNotEmpty() }
                    .switchMap {
                        val searchTerm: String = it.text().toString()
                        // The parentIds condition is a substring match on the area id text,
                        // combined with a case-insensitive title match, most popular first.
                        RealmProvider.getCachedMainRealm(AppServices).where(Route::class.java)
                                .contains("parentIds", areaId.toString())
                                .contains("title", searchTerm, Case.INSENSITIVE)
                                .sort("popularity", Sort.DESCENDING)
                                .findAllAsync()
                                .asFlowable().toObservable()
                    }
                    .filter { mode == Mode.Search }
                    .filter { results -> results.isLoaded }
                    .subscribe {
                        routeAdapter.setRoutes(it)
                        resultCount = it.size

                        updateAreaTitle(areaName, resultCount)
                        restoreRecyclerViewState()

                        // Zero matches show the search message without the clear button, because a
                        // search has no filters to clear.
                        when (resultCount) {
                            0 -> {
                                val emptyMessage = activity?.resources?.getString(R.string.routefinder_empty_search_message)
                                showEmptyMessage(emptyMessage, showClearButton = false, animate = true)
                            }
                            else -> showRecyclerView(animate = true)
                        }
                    }
        }

        // Display for filter.
        if (mode == Mode.Filter) {
            // The filter subscription was disposed in onDetach, so it must be rebuilt on every
            // attach, even though onCreateView already ran one.
            loadRoutes(filter)
        } else {
            // Clearing the field emits empty text, which the search stream filters out, so no
            // query runs.
            searchEditText?.text = null

            // Restores a saved search term once the view has settled.
            view.postDelayed({
                // pendingSearchTerm comes from onRestoreViewState and is nulled after use, so the saved term is
                // restored only once per view.
                pendingSearchTerm?.also {
                    // Setting the text fires a text change, so the search stream runs the restored
                    // term after its debounce.
                    searchEditText?.setText(it, TextView.BufferType.EDITABLE)
                    pendingSearchTerm = null
                }
            }, 500)
            searchEditText?.requestFocus()
        }
        showToolbar(false)
        // Added on every attach and removed in onDetach, so there is one registration per attach.
        toolbarView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {

        return inflater.inflate(R.layout.controller_route_finder, container, false).apply {
            recyclerView = findViewById(R.id.route_finder_recycler_view)
            activity?.also {
                // The layout manager is set only when an activity is present.
                recyclerView?.layoutManager = LinearLayoutManager(it).apply { orientation = RecyclerView.VERTICAL }
            }

            // Starts empty. routeAdapter is lateinit, so nothing may touch it before this point.
            routeAdapter = RoutesAdapter(
                listener = this@RouteFinderController,
                routes = emptyList(),
                titleMode = RoutesAdapter.TitleMode.None,
                collapsed = false,
                showBadges = true,
                realmEnabled = true)
            recyclerView?.adapter = routeAdapter

            (recyclerView as? ObservableRecyclerView)?.also {
                it.setScrollViewCallbacks(this@RouteFinderController)
            }

            emptyView = findViewById(R.id.route_finder_empty_view)
            emptyMessageView = findViewById(R.id.route_finder_empty_message_text_view)
            clearButton = emptyView?.findViewById(R.id.clear_button)
            // Clearing loads with a null filter, and that null is also written to AppPreferences.
            clearButton?.setOnClickListener { loadRoutes(null) }

            toolbarView = findViewById(R.id.top_bar)
            // The cast throws if the layout has no top bar.
            ViewCompat.setElevation(toolbarView as View, container.context.resources.getDimension(R.dimen.unit))

            searchLayout = toolbarView?.findViewById(R.id.search_layout)
            filterLayout = toolbarView?.findViewById(R.id.filter_layout)

            searchEditText = searchLayout?.findViewById(R.id.search_edit_text)
            filterButtonsLayout = toolbarView?.findViewById(R.id.filter_buttons_layout)

            toolbarView?.findViewById<View>(R.id.filter_button)?.setOnClickListener {
                // The filter screen opens with the current filter and reports changes back through
                // this controller's listener methods.
                RouteFilterController.create(filter).also {
                    it.setFilterListener(this@RouteFinderController)
                    (parentController as? ContainerController)?.pushController(it)
                }
            }

            toolbarView?.findViewById<View>(R.id.search_button)?.setOnClickListener { switchMode(Mode.Search, animate = true) }
            toolbarView?.findViewById<View>(R.id.back_to_filters_button)?.setOnClickListener { switchMode(Mode.Filter, animate = true) }
            // Always inflates in Filter mode without animation, and this call already runs a
            // filter query. onRestoreViewState switches only when the saved mode differs.
            switchMode(Mode.Filter)
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Pairs with the registration in onAttach.
        toolbarView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
            it.hideSoftInputFromWindow(searchEditText?.windowToken, 0)
        }

        // Saved before the adapter is emptied below; emptying first would lose the scroll
        // position.
        recyclerViewState = recyclerView?.layoutManager?.onSaveInstanceState()
        searchSubscription?.also { subscription -> subscription.disposeIfNotDisposed() }
        filterSubscription?.also { subscription -> subscription.disposeIfNotDisposed() }
        // The list stays empty until a query delivers results after the next attach.
        routeAdapter.setRoutes(emptyList())
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        recyclerViewState = savedViewState.getParcelable(RECYCLER_VIEW_STATE_KEY)
        // A missing or unknown saved name makes valueOf throw, and that falls back to Filter.
        val restoredMode = try {
            Mode.valueOf(savedViewState.getString(MODE_KEY, Mode.Filter.toString()))
        } catch (e: Exception) {
            Mode.Filter
        }

        if (restoredMode != mode) {
            // Switches only when the mode differs, because the view was just inflated in Filter
            // mode.
            switchMode(restoredMode)
        }
        // Read by the delayed post in onAttach, which happens only in Search mode.
        pendingSearchTerm = savedViewState.getString(SEARCH_TERM_KEY)
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        recyclerViewState?.also {
            outState.putParcelable(RECYCLER_VIEW_STATE_KEY, it)
        }
        outState.putString(MODE_KEY, mode.name)
        // The text is saved in both modes but restored only when the saved mode is Search.
        searchEditText?.text?.toString()?.also {
            outState.putString(SEARCH_TERM_KEY, it)
        }
    }

    /**
     * Reports 0 before any result has arrived.
     */
    override val routeCount: Int get() = resultCount ?: 0

    fun onScrollY(scrollY: Int) = Unit

    /**
     * Each removal copies the current filter, resets one option and reloads. Nothing happens when
     * no filter is set.
     */
    override fun onGroupByAreaRemoved() {
        filter?.also { loadRoutes(RouteFinderOptions.copy(it).apply { resetGroupByArea() }) }
    }

    override fun onTypeRemoved() {
        filter?.also { loadRoutes(RouteFinderOptions.copy(it).apply { resetType() }) }
    }

    override fun onSortRemoved() {
        filter?.also { loadRoutes(RouteFinderOptions.copy(it).apply { resetSortType() }) }
    }

    override fun onMinStarsRemoved() {
        filter?.also { loadRoutes(RouteFinderOptions.copy(it).apply { resetMinStars() }) }
    }

    override fun onPitchesRemoved() {
        filter?.also { loadRoutes(RouteFinderOptions.copy(it).apply { resetPitches() }) }
    }

    override fun onRouteClick(routeId: Int, packageId: Int?) {
        push(RouteDetailController.newInstance(routeId))
    }

    override fun onSortOrderChanged(sort: RoutesAdapter.SortOrder) = Unit

    override fun onFilterClick() = Unit

    override fun onDeleteClick(routeId: Int) = Unit

    /**
     * Clears the listener whichever callback is passed.
     */
    override fun unregisterCountCallbacks(callback: RouteFilterCallbacks) {
        this.resultsListener = null
    }

    override fun onOptionsChanged(filter: RouteFinderOptions?) {
        loadRoutes(filter)
    }

    override fun onFilterChanged(filter: RouteFinderOptions) = Unit

    override fun registerCountCallbacks(callback: RouteFilterCallbacks) {
        this.resultsListener = callback
    }

    /**
     * The title view may be inflated after onAttach has already loaded the area, so the title is
     * refreshed here too.
     */
    override fun onTitleViewInflated(view: View) {
        view.findViewById<View>(R.id.area_title_view_chev)?.visibility = View.GONE
        areaTitleView = view
        updateAreaTitle(areaName, resultCount)
    }

    /**
     * Search clears the list and shows the initial message, while Filter reruns the current
     * filter. With animate, the layouts slide by the toolbar width: with width 1080, search slides
     * in from x=1080 to 0 while filter slides to -1080 and is then hidden.
     */
    fun switchMode(newMode: Mode, animate: Boolean = false) {
        mode = newMode
        val inputMethodManager = (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)

        when (newMode) {
            Mode.Search -> {
                searchEditText?.requestFocus()
                inputMethodManager?.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
                showInitialSearchMessage()
                // Clear the search edit text
                searchEditText?.text = null
            }

            else -> {
                // Clears the message left by Search mode before the filter results arrive.
                emptyMessageView?.text = null
                inputMethodManager?.hideSoftInputFromWindow(searchEditText?.windowToken, 0)
                loadRoutes(filter)
            }
        }

        if (animate) {
            // Before the toolbar is laid out the width is 0, so the layouts swap visibility
            // without moving.
            val itemSize: Float = toolbarView?.width?.toFloat() ?: 0f
            if (newMode == Mode.Search) {
                searchLayout?.translationX = itemSize
                searchLayout?.visibility = View.VISIBLE
                searchLayout?.animate()?.translationX(0f)
                filterLayout?.animate()?.translationX(-itemSize)?.withEndAction {
                    filterLayout?.visibility = View.GONE
                    showToolbar(false)
                }

            } else {
                filterLayout?.translationX = -itemSize
                filterLayout?.visibility = View.VISIBLE
                searchLayout?.animate()?.translationX(itemSize)?.withEndAction {
                    searchLayout?.visibility = View.GONE
                    showToolbar(false)
                }

                filterLayout?.animate()?.translationX(0f)
            }
        } else {
            // Resets offsets left by an earlier slide, so the layout being shown is not still
            // offscreen.
            searchLayout?.translationX = 0f
            filterLayout?.translationX = 0f

            if (newMode == Mode.Search) {
                filterLayout?.visibility = View.GONE
                searchLayout?.visibility = View.VISIBLE
            } else {
                searchLayout?.visibility = View.GONE
                filterLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Applies the saved scroll position once, after the adapter has its new rows.
     */
    private fun restoreRecyclerViewState() {
        val routeRecyclerViewState = recyclerViewState
        if (routeRecyclerViewState != null) {
            recyclerView?.layoutManager?.onRestoreInstanceState(routeRecyclerViewState)
            recyclerViewState = null
        }
    }

    private fun showInitialSearchMessage() {
        // Built from the area's total and name, e.g. the route count formatted with formatNumber.
        val initialMessage = activity?.resources?.getString(R.string.routefinder_initial_search_message, formatNumber(areaRouteCount), areaName)
        //Scrap the results before we start a search.
        routeAdapter.setRoutes(emptyList())
        showEmptyMessage(initialMessage, showClearButton = false, animate = true)
        updateAreaTitle(areaName, null)
    }

    /**
     * The text and clear button always update. The fade runs only when the empty view is not
     * already visible, so repeated calls do not restart it.
     */
    fun showEmptyMessage(message: String?, showClearButton: Boolean, animate: Boolean) {
        emptyMessageView?.text = message
        clearButton?.also { it.visibility = if (showClearButton) View.VISIBLE else View.GONE }

        if (emptyView?.visibility == View.VISIBLE) {
            return
        }

        if (animate) {
            emptyView?.visibility = View.VISIBLE
            emptyView?.alpha = 0f
            // The list fades out and is set to GONE only when the fade ends, while the empty view
            // fades in from alpha 0.
            recyclerView?.animate()?.alpha(0f)?.withEndAction {
                recyclerView?.visibility = View.GONE
            }
            emptyView?.animate()?.alpha(1f)
        } else {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
            emptyView?.alpha = 1f
        }
    }

    /**
     * Without an areaTitleView nothing is shown. Both branches pick the plural form by
     * areaRouteCount, so with a total of 1 and 0 results the form for 1 is used.
     */
    fun updateAreaTitle(title: String?, resultCount: Int?) {
        val areaTitleTextView = areaTitleView?.findViewById<TextView>(R.id.area_title_textview)
        val areaSubTitleTextView = areaTitleView?.findViewById<TextView>(R.id.area_subtitle_textview)
        areaTitleTextView?.text = title

        when (resultCount) {
            null -> areaSubTitleTextView?.also {
                it.text = it.context.resources.getQuantityString(R.plurals.routefinder_routes_subtitle, areaRouteCount, formatNumber(areaRouteCount))
            }
            else -> areaSubTitleTextView?.also {
                it.text = it.context.resources.getQuantityString(R.plurals.routefinder_routes_filter_subtitle, areaRouteCount, formatNumber(resultCount), formatNumber(areaRouteCount))
            }
        }
    }

    // Reacts to changes of the toolbar height.
    override fun onGlobalLayout() {
        // Runs when the toolbar is gone or its height changed, e.g. from 56 to 112 px; the new
        // height is recorded and the list scrolls to the top.
        if (toolbarView == null || lastLayoutHeight != toolbarView!!.height) {
            lastLayoutHeight = toolbarView?.height ?: 0
            recyclerView?.layoutManager?.scrollToPosition(0)
        }
    }

    // Queries the routes matching the given filter and shows the results.
    fun loadRoutes(filters: RouteFinderOptions?) {
        // Stored before querying, so the chip callbacks and the filter screen see the new options.
        filter = filters
        // Only the latest filter query may feed the list.
        filterSubscription?.also { it.disposeIfNotDisposed() }

        val filterQuery = RouteFinderQueryBuilder.buildQuery(filters, areaId)
        SectionBinder.bind(this, filters)

        // Sort fields and orders are paired by index, with true meaning ascending.
        filterSubscription = filterQuery.query
            .sort(filterQuery.sortDescriptors.toTypedArray(),
                filterQuery.sortOrders.map { if (it) Sort.ASCENDING else Sort.DESCENDING }.toTypedArray())
            .findAllAsync()
            ?.asFlowable()
            ?.filter { results -> results.isLoaded && results.isValid }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {
                routeAdapter.setRoutes(it)
                resultCount = it.size

                updateAreaTitle(areaName, resultCount)
                restoreRecyclerViewState()

                when (resultCount) {
                    0 -> {
                        val emptyMessage = activity?.resources?.getString(R.string.routefinder_empty_filters_message)
                        // Zero matches offer the clear button, which reloads with no filter.
                        showEmptyMessage(emptyMessage, showClearButton = true, animate = true)
                    }

                    else -> showRecyclerView(animate = true)
                }
                // The registered listener gets the count on every delivery, 0 included.
                resultsListener?.onRoutesCountChanged(resultCount ?: 0)
            }
        // Written as soon as the query is set up, not when its results arrive.
        AppPreferences.routeFinderFilter = filters
    }

    /**
     * Mirrors showEmptyMessage: it returns early when the list is already visible and otherwise
     * fades the empty view out to GONE.
     */
    fun showRecyclerView(animate: Boolean) {
        if (recyclerView?.visibility == View.VISIBLE) {
            return
        }

        if (animate) {
            recyclerView?.alpha = 0f
            recyclerView?.visibility = View.VISIBLE
            recyclerView?.animate()?.alpha(1f)
            emptyView?.animate()?.alpha(0f)?.withEndAction {
                emptyView?.visibility = View.GONE
            }
        } else {
            recyclerView?.alpha = 1f
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        }
    }

    /**
     * Its names are saved as strings; a name that is missing on restore falls back to Filter.
     */
    enum class Mode {
        Filter,
        Search
    }

    companion object {
        private const val AREA_ID_KEY = "AREA_ID"
        private const val RECYCLER_VIEW_STATE_KEY = "RECYCLER_VIEW_STATE"
        private const val MODE_KEY = "MODE"
        private const val SEARCH_TERM_KEY = "SEARCH_TERM"

        /**
         * Exposes the argument key for building the argument bundle elsewhere.
         */
        fun getAreaIdKey(): String = AREA_ID_KEY

        /**
         * Builds the arguments holding only the area id, which the controller reads into areaId.
         */
        fun newInstance(areaId: Int): RouteFinderController =
                RouteFinderController(BundleBuilder(Bundle()).putInt(AREA_ID_KEY, areaId).build())
    }
}
