/*
 * Feeds route search results into the shared search list much like the area tab, but first rejects
 * a list whose first item is not a RouteRepresentable, logging it to Crashlytics and leaving both
 * the adapter and the shown mode unchanged. The listener callbacks for sorting, deleting and
 * filtering do nothing here, so only route clicks that carry a package id reach the parent search
 * controller.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapters.RoutesAdapter
import app.routefinder.RouteFinderOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.RouteRepresentable

class RouteSearchItemController : SearchItemController(), RoutesAdapter.RouteListener {

    private val adapter = RoutesAdapter(this, listOf(), RoutesAdapter.TitleMode.None, false, RoutesAdapter.SortOrder.LeftToRight, false, true)

    override val modelType: ModelType
        get() {
            return ModelType.Route
        }

    override fun onSortOrderChanged(sortOrder: RoutesAdapter.SortOrder) {
        // No-op
    }

    override fun onDeleteClick(routeId: Int) {
        // No-op
    }

    override fun onFilterChanged(filter: RouteFinderOptions) {
        // No-op
    }

    override fun onFilterClick() {
        // No-op
    }

    override fun updateItems(term : String, items: List<Any>) {
        if(term.isNotEmpty()) {
            val firstItem = items.firstOrNull()
            // Only the first item is checked, so an empty list passes through and leads to the
            // no-results message.
            if(firstItem != null && firstItem !is RouteRepresentable) {
                FirebaseCrashlytics.getInstance().log("RouteSearchItemController updateItems blocking update with incorrect list")
                return
            }
            adapter.setRoutes(items)
        }
        super.updateItems(term, items)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)
        getRecyclerView()?.adapter = adapter
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        adapter.setRoutes(listOf())
        // Runs after the list is emptied, so once the view is destroyed the adapter holds neither
        // rows nor subscriptions.
        adapter.clearSubscriptions()
    }

    override fun onRouteClick(routeId: Int, packageId: Int?) {
        packageId?.let {
            (parentController as? SearchController)?.openSearchResult(routeId, it, modelType)
        }
    }
}
