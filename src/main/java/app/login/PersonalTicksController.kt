package app.login

import io.reactivex.android.schedulers.AndroidSchedulers
import android.os.Bundle
import android.view.View
import app.adapters.RouteAdapter2
import app.adapters.RouteListAdapter2
import app.adapters.RouteListListener
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.route.RouteHostController
import app.routefinder.RouteFinderOptions
import com.raltaren.android.model.UserRoute
import io.realm.RealmResults
import io.realm.Sort

class PersonalTicksController(args: Bundle) : ListController(args), RouteListListener {

    val adapter = RouteListAdapter2(this)

    override fun createToolbarConfig() =
        ControllerParams(title = null, showNavigationIcon = false, showSortButton = false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        recyclerView.adapter = adapter
        refreshList()
    }

    private object TicksLoadedCheck : Function1<RealmResults<UserRoute>, Boolean> {
        override fun invoke(it: RealmResults<UserRoute>) = it.isLoaded
    }

    override fun refreshList() {
        // Dispose the previous subscription first, so that after a sort or area change only one
        // query keeps updating the adapter.
        subscription?.disposeIfNotDisposed()
        val sortPair = when (sortOption) {
            SortOption.AtoZ -> Pair("title", Sort.ASCENDING)
            SortOption.ZtoA -> Pair("title", Sort.DESCENDING)
            SortOption.Area -> Pair("parentIds", Sort.ASCENDING)
            SortOption.Date -> Pair("latestTickDate", Sort.DESCENDING)
            // Ticks have no custom order, so Custom uses the same newest-tick-first order as Date.
            SortOption.Custom -> Pair(
                "latestTickDate",
                Sort.DESCENDING
            ) // No custom so fall back to date
        }

        // Only routes with a latestTickDate count as ticks. Routes without one are left out.
        val hasRealms = realm?.where(UserRoute::class.java)
            ?.isNotNull("latestTickDate")

        // A parentId of 0 means no area filter. Otherwise only routes whose parentIds match this
        // id as a string are kept.
        val filteredRealms =
            if (parentId != 0) hasRealms?.equalTo("parentIds", parentId.toString()) else hasRealms

        // The loaded check drops results that are still loading, so the empty state is decided
        // only on finished queries.
        subscription =
            filteredRealms
                ?.sort(sortPair.first, sortPair.second)
                ?.findAll()
                ?.asFlowable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(TicksLoadedCheck)
                ?.subscribe { userRoutes ->
                    adapter.setRoutes(userRoutes)
                    if (userRoutes.size > 0) {
                        hideEmptyState()
                    } else {
                        showEmptyState()
                    }
                }
    }

    override fun onCountChanged(itemCount: Int, switchPos: Int?) {
        // The count is updated only when switchPos is given. A null leaves it unchanged.
        switchPos?.let { updateCount(itemCount, it) }
    }

    override fun onRouteSelected(routeId: Int, id: String) {
        val routeHostController = RouteHostController.newInstance(routeId, id)
        (C1() as? BaseController)?.routeToChild(routeHostController)
    }

    override fun onViewDetached(view: View) {
        // Clear the adapter so it holds no query results while the view is detached.
        adapter.setRoutes(emptyList())
        super.onViewDetached(view)
    }

    override fun getTrackingScreen() = AnalyticsScreen.PersonalTicks

    override fun onDeleteRequested(adapterPosition: Int) {
        // Does nothing for history list
    }

    override fun onDestroy() {
    }

    override fun onSortChanged(sort: RouteAdapter2.SortOrder) {
    }

    override fun onEvent(options: RouteFinderOptions?) {
    }
}
