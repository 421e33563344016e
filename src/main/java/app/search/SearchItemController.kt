/*
 * Base for one search tab: it inflates a list and an empty-message view, and subclasses attach
 * their adapter after calling this onCreateView. Each updateItems call picks a mode: an empty term
 * shows a message with the item count, a non-empty term with no items shows the no-results
 * message, and otherwise the list is shown. setMode cross-fades the two views and does nothing
 * when the mode is unchanged. onDestroyView resets the mode and drops the views, so the next view
 * starts fresh.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.formatNumber
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R
import com.raltaren.android.model.ModelType

abstract class SearchItemController : Controller() {

    enum class Mode {
        Empty,
        Results,
    }

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var emptyMessageView: TextView? = null
    /**
     * Null until the first setMode after a view is created, so the first update always animates,
     * even if it matches the previous view's mode.
     */
    private var mode: Mode? = null
    private var termCount = 0

    abstract val modelType : ModelType

    private fun setEmptyVisibility(visibility: Int) {
        emptyView?.visibility = visibility
    }

    private fun setResultsVisibility(visibility: Int) {
        recyclerView?.visibility = visibility
    }

    fun getSearchTabTitle() : String {
        // Gives an empty string when no activity is attached, which then appears in the empty
        // messages.
        return activity?.getString(if(modelType == ModelType.Route) R.string.search_tab_routes else R.string.search_tab_areas) ?: ""
    }

    fun getRecyclerView() : RecyclerView? {
        return recyclerView
    }

    fun showNoResults() {
        emptyMessageView?.text = activity?.getString(R.string.search_no_results, getSearchTabTitle())
        setMode(Mode.Empty)
    }

    fun showResults() {
        setMode(Mode.Results)
    }

    fun showEmptyTerm() {
        emptyMessageView?.text = activity?.getString(R.string.search_empty, formatNumber(termCount), getSearchTabTitle())
        setMode(Mode.Empty)
    }

    open fun updateItems(term : String, items: List<Any>) {
        if(term.isEmpty()) {
            termCount = items.size
            showEmptyTerm()
        } else if(items.isEmpty()) {
            showNoResults()
        } else {
            showResults()
        }
    }

    fun setMode(mode: Mode) {
        if (mode != this.mode) {
            // The view being shown is made visible at alpha 0 and fades to 1, while the other
            // fades to 0 and is set GONE when its animation ends. For Mode.Results, emptyView goes
            // to alpha 0 and then GONE, and recyclerView goes from 0 to 1 and stays VISIBLE.
            val endEmptyAlpha = if (mode == Mode.Empty) 1f else 0f
            val startEmptyVisibility = if (mode == Mode.Results) View.GONE else View.VISIBLE

            val startResultsAlpha = if (mode == Mode.Empty) 0f else 1f
            val startResultsVisibility = if (mode == Mode.Empty) View.GONE else View.VISIBLE

            if(mode == Mode.Results) {
                recyclerView?.alpha = 0f
                recyclerView?.visibility = View.VISIBLE
            } else {
                emptyView?.alpha = 0f
                emptyView?.visibility = View.VISIBLE
            }
            emptyView?.animate()?.alpha(endEmptyAlpha)?.withEndAction {
                setEmptyVisibility(startEmptyVisibility)
            }

            recyclerView?.animate()?.alpha(startResultsAlpha)?.withEndAction {
                setResultsVisibility(startResultsVisibility)
            }

            // Recorded at once rather than when the fades finish, so a repeat of the same mode
            // during the animation is ignored.
            this.mode = mode
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_search_item, container, false)
        recyclerView = view.findViewById(R.id.search_item_recycler_view)
        emptyView = view.findViewById(R.id.search_item_empty_view)
        emptyMessageView = view.findViewById(R.id.search_item_empty_message_text_view)
        activity?.run {
            recyclerView?.layoutManager = LinearLayoutManager(this)
        }
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        mode = null
        // The old views are let go (the adapters outlive them), so nothing keeps or acts on them.
        recyclerView?.adapter = null
        recyclerView = null
        emptyView = null
        emptyMessageView = null
    }
}
