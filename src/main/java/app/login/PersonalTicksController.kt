/*
 * Shows the user's ticked routes, meaning those with a latestTickDate, in a list that follows the
 * Realm database. refreshList turns the current sortOption and parentId into a query and
 * subscribes to its results as a Flowable. It passes each loaded result set to the adapter and
 * switches the empty state. Any earlier subscription is disposed first, so only one query feeds
 * the adapter at a time. Selecting a tick opens the add-or-edit tick screen in the parent
 * controller; the other listener callbacks do nothing.
 */
package app.login

import io.reactivex.android.schedulers.AndroidSchedulers
import android.os.Bundle
import android.view.View
import app.adapters.RoutesAdapter
import app.adapters.TickedRoutesAdapter
import app.adapters.TickedRoutesListener
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.route.AddEditTickHostController
import app.routefinder.RouteFinderOptions
import com.raltaren.android.model.UserRoute
import io.realm.RealmResults
import io.realm.Sort
import io.reactivex.functions.Predicate

class PersonalTicksController(args: Bundle) : ListController(args), TickedRoutesListener {

    val adapter = TickedRoutesAdapter(this)

    override fun createViewModel() =
        ControllerParams(title = null, showBar = false, showHome = false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        recyclerView.adapter = adapter
        refreshList()
    }

    /**
     * Realm can emit result sets that have not finished loading, and this check lets only loaded
     * ones reach the adapter.
     */
    private object TicksLoadedCheck : Predicate<RealmResults<UserRoute>> {
        override fun test(it: RealmResults<UserRoute>) = it.isLoaded
    }

    override fun refreshList() {
        subscription?.disposeIfNotDisposed()
        val sortPair = when (sortOption) {
            SortOption.AtoZ -> Pair("title", Sort.ASCENDING)
            SortOption.ZtoA -> Pair("title", Sort.DESCENDING)
            SortOption.Area -> Pair("parentIds", Sort.ASCENDING)
            SortOption.Date -> Pair("latestTickDate", Sort.DESCENDING)
            SortOption.Custom -> Pair(
                "latestTickDate",
                Sort.DESCENDING
            ) // No custom so fall back to date
        }

        // The area filter below reads every UserRoute into memory, not only ticked ones, and
        // matches ids as text. The commas added on both sides make parentId 12 match ",5,12," but
        // not ",5,112,".
        val baseQuery = realm?.where(UserRoute::class.java)
            ?.isNotNull("latestTickDate")

        // A parentId of 0 means no area filter. Otherwise only routes whose parentIds list this
        // id are kept.
        val filteredQuery =
            if (parentId != 0) baseQuery?.`in`("id", realm?.where(UserRoute::class.java)?.findAll()
                ?.filter { ",${it.parentIds},".contains(",$parentId,") }?.map { it.id }?.toTypedArray() ?: arrayOf()) else baseQuery

        subscription =
            filteredQuery
                ?.sort(sortPair.first, sortPair.second)
                ?.findAll()
                ?.asFlowable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(TicksLoadedCheck)
                ?.subscribe { userRoutes ->
                    adapter.setRoutes(userRoutes)
                    // A new result set arrives after each database change, so the empty state is
                    // checked again on every emission.
                    if (userRoutes.size > 0) {
                        hideEmptyState()
                    } else {
                        showEmptyState()
                    }
                }
    }

    override fun onRouteSelected(routeId: Int, tickId: String) {
        val routeHostController = AddEditTickHostController.newInstance(routeId, tickId)
        (parentController as? BaseController)?.routeToChild(routeHostController)
    }

    override fun onViewDetached(view: View) {
        // Clearing the adapter means the list no longer shows database rows once detached.
        adapter.setRoutes(emptyList())
        super.onViewDetached(view)
    }

    override fun getTrackedScreen() = AnalyticsScreen.PersonalTicks

    override fun onDeleteClick(routeId: Int) {
        // Does nothing for history list
    }

    override fun onDestroy() {
    }

    override fun onSortOrderChanged(sortOrder: RoutesAdapter.SortOrder) {
    }

    override fun onFilterChanged(filter: RouteFinderOptions) {
    }

    override fun onRouteClick(routeId: Int, packageId: Int?) {
    }

    override fun onFilterClick() {
    }
}
