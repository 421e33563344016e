package app.login

import io.reactivex.android.schedulers.AndroidSchedulers
import android.os.Bundle
import android.view.View
import app.adapters.RoutesAdapter
import app.common.disposeIfNotDisposed
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.controller.BaseController
import app.route.RouteDetailController
import app.routefinder.RouteFinderOptions
import app.sync2.UserDataWriter
import logging.Logger
import com.raltaren.android.AppServices
import com.raltaren.android.model.UserRoute
import io.realm.RealmResults
import io.realm.Sort
import io.reactivex.functions.Predicate
import com.raltaren.android.controller.profile.WrapContentLinearLayoutManager
import kotlinx.coroutines.async

class ProfileTodosController(args: Bundle) : ListController(args), RoutesAdapter.RouteListener {

    override fun createViewModel() =
        ControllerParams(title = null, showBar = false, showHome = false)

    val adapter: RoutesAdapter =
        RoutesAdapter(this, emptyList(), RoutesAdapter.TitleMode.None)

    /**
     * Setting this also switches the adapter, so the two match only while edit mode is changed
     * through this property.
     */
    var isEditing: Boolean = false
        set(value) {
            field = value
            adapter.setEditMode(value)
        }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The adapter starts every new view out of edit mode.
        adapter.setEditMode(false)

        activity?.let {
            // The layout manager needs a context, so it is only replaced while an activity is
            // present.
            recyclerView.layoutManager = WrapContentLinearLayoutManager(it)
        }
        recyclerView.adapter = adapter
        refreshList()
    }

    override fun onSortOrderChanged(sortOrder: RoutesAdapter.SortOrder) {
    }

    override fun onDeleteClick(routeId: Int) {
        AppServices.ioScope.async {
            // toggleTodo runs on the main scope while the outer coroutine on the IO scope waits
            // for it. A non-null result is treated as an error and only logged.
            val error =
                AppServices.mainScope.async { UserDataWriter.toggleTodo(routeId) }.await()
            if (error != null) {
                Logger.error(error, "Todo toggled with error")
            }
        }
    }

    private object TodosLoadedCheck : Predicate<RealmResults<UserRoute>> {
        override fun test(it: RealmResults<UserRoute>) = it.isLoaded
    }

    override fun refreshList() {
        subscription?.disposeIfNotDisposed()
        val sortPair = when (sortOption) {
            SortOption.AtoZ -> Pair("title", Sort.ASCENDING)
            SortOption.ZtoA -> Pair("title", Sort.DESCENDING)
            SortOption.Area -> Pair("parentIds", Sort.ASCENDING)
            SortOption.Date -> Pair("todo.startedDate", Sort.DESCENDING)
            SortOption.Custom -> Pair("todo.sortPosition", Sort.ASCENDING)
        }

        val baseQuery =
            realm?.where(UserRoute::class.java)
                // Todo field is nullable.
                ?.isNotNull("todo")
                ?.notEqualTo("todo.stateName", "PendingDelete")

        val filteredQuery =
            if (parentId != 0) baseQuery?.`in`("id", realm?.where(UserRoute::class.java)?.findAll()
                ?.filter { ",${it.parentIds},".contains(",$parentId,") }?.map { it.id }?.toTypedArray() ?: arrayOf()) else baseQuery

        subscription =
            filteredQuery
                ?.sort(sortPair.first, sortPair.second)
                ?.findAll()
                ?.asFlowable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(TodosLoadedCheck)
                ?.subscribe { userRoutes ->
                    adapter.setRoutes(userRoutes)
                    if (userRoutes.size == 0) {
                        showEmptyState()
                    } else {
                        hideEmptyState()
                    }
                }

    }

    override fun onViewDetached(view: View) {
        adapter.setRoutes(emptyList())
        super.onViewDetached(view)
    }

    override fun getTrackedScreen() = AnalyticsScreen.PersonalTodos

    override fun onDestroy() {
    }

    override fun onFilterChanged(filter: RouteFinderOptions) {
    }

    override fun onRouteClick(routeId: Int, packageId: Int?) {
        // The route opens over the profile, whose tabs this list is a page of.
        (parentController as? BaseController)?.push(RouteDetailController.newInstance(routeId))
    }

    override fun onFilterClick() {
    }
}
