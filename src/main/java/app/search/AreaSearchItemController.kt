/*
 * Feeds area search results into the shared search list: a non-empty term replaces the adapter's
 * areas before the base class picks the empty or results display, and a click that carries a
 * package id goes to the parent search controller.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapters.AreaAdapter
import app.adapters.AreaClickListener
import com.raltaren.android.model.ModelType

class AreaSearchItemController : SearchItemController(), AreaClickListener {

    private var adapter = AreaAdapter(this, listOf())

    override val modelType: ModelType
        get() {
            return ModelType.Area
        }

    override fun updateItems(term : String, items: List<Any>) {
        // With an empty term the adapter keeps its last list, and the base class uses only the
        // item count, for the empty-term message.
        if(term.isNotEmpty()) {
            adapter.setAreas(items)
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
        adapter.setAreas(listOf())
    }

    override fun onAreaClick(areaId: Int, packageId: Int?) {
        // Clicks with no package id are ignored.
        packageId?.let {
            (parentController as? SearchController)?.openSearchResult(areaId, it, modelType)
        }
    }

}
