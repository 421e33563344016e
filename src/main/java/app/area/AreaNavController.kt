/*
 * Shows a navigation list for one area. It loads the area by id from the cached main Realm, builds
 * a tree from its chain of ancestors plus its sorted child rows, and hands that tree to an
 * ItemListAdapter. onCreateView must run before populateArea, because recyclerView and adapter are
 * lateinit. onAttach starts the query and onDetach disposes it. Tapping a row either reloads the
 * list for that row's area or leaves the list for a detail screen.
 */
package app.area

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.ItemListAdapter
import app.adapters.ItemListener
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.common.dpToPx
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.RecyclerSyncController
import app.core.AnalyticsScreen
import app.core.RealmProvider
import logging.Logger
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Sort
import io.realm.RealmResults
import units.BundleBuilder

class AreaNavController(args: Bundle) : RecyclerSyncController(args), ItemListener {
    companion object {
        val KEY_AREA_NAV_ID = "AREA_NAV_ID"
        val KEY_AREA_NAV_INLINE = "AREA_NAV_INLINE"

        /**
         * inline defaults to true. It selects the layout whose root is the RecyclerView itself,
         * and it skips the height update at the end of populateArea.
         */
        fun newInstance(areaId: Int, inline: Boolean = true) = AreaNavController(BundleBuilder(Bundle())
                .putInt(KEY_AREA_NAV_ID, areaId)
                .putBoolean(KEY_AREA_NAV_INLINE, inline)
                .build())
    }

    /**
     * Mutable because populateArea moves it to the parent of a childless area and onItemSelected
     * sets it to the tapped row; each change is followed by a rebuild or a reload.
     */
    private var areaId: Int = args.getInt(KEY_AREA_NAV_ID)
    /**
     * Set only when a childless area is redirected to its parent; nothing here resets it to null,
     * so it carries over into later loadAreas calls.
     */
    var highlightedAreaId: Int? = null
        private set
    private val isInline = args.getBoolean(KEY_AREA_NAV_INLINE)
    /**
     * The same instance is returned on every createViewModel call, so the title that updateTitle
     * writes stays on it.
     */
    private val navParams = ControllerParams("", true, false)
    private var subscription: Disposable? = null
    override lateinit var recyclerView: RecyclerView
    lateinit var adapter: ItemListAdapter

    override fun createViewModel(): ControllerParams {
        return navParams
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        loadAreas()
    }

    /**
     * Rows for selected items are 64dp and other rows 48dp; an offset with no visible item, or a
     * null itemSet, gives 0.
     */
    override fun getItemHeight(rowPositionOffset: Int): Int {
        val item = adapter.itemSet?.getVisibleItemAt(rowPositionOffset)
        return if (item != null) {
            if (item.selected) 64.dpToPx() else 48.dpToPx()
        } else 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // In inline mode the cast at the next step assumes the inflated root is a RecyclerView;
        // the other layout must contain area_nav_recyclerview.
        val view = inflater.inflate(if (isInline) R.layout.controller_area_nav_inline else R.layout.controller_area_nav, container, false)
        if (isInline) {
            recyclerView = view as RecyclerView
        } else {
            recyclerView = view.findViewById<RecyclerView>(R.id.area_nav_recyclerview)
        }
        // The layout manager is set only when an activity is present.
        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
        }
        adapter = ItemListAdapter(this)
        recyclerView.adapter = adapter

        return view
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Stops Realm updates after detach, so populateArea no longer touches the views.
        subscription?.let { it.disposeIfNotDisposed() }
    }

    fun populateArea(area: Area) {
        val childCount = area.childAreas?.size ?: 0
        var parent = area.parentArea

        // An area without children is shown within its parent, highlighted.
        if (childCount == 0 && parent != null) {
            // For example, area 12 with no children under parent 5 sets highlightedAreaId to 12
            // and areaId to 5, then rebuilds from 5. The recursion stops at the first area that
            // has children or no parent.
            highlightedAreaId = areaId
            areaId = parent.id
            populateArea(parent)
            return
        }

        // Build the chain of parent areas above this area.
        val root = TreeNode(area.id, area.title, true, childCount > 0)
        // Each step links child and parent both ways. For C under B under A, root stays C and
        // topNode ends at A.
        var topNode = root
        while (parent != null) {
            val parentNode = TreeNode(parent.id, parent.title, false, true)
            topNode.parent = parentNode
            parentNode.addChild(topNode)
            parent = parent.parentArea
            topNode = parentNode
        }

        if (isInline) {
            // Only inline mode pushes the current area's title to the toolbar.
            updateTitle(root.title)
        }

        // Add the child areas sorted by title, with the highlighted area first.
        area.childAreas?.sort("sortTitle", Sort.ASCENDING)?.map { child ->
            TreeNode(child.id, child.title, false, (child.childAreas?.size ?: 0) > 0)
        }?.sortedWith(Comparator { item1, item2 ->
            if (item1 == null || item2 == null) {
                0
            } else {
                val highlightedId = highlightedAreaId
                if (highlightedId != null && item1.id == highlightedId) {
                    -1
                } else if (highlightedId != null && item2.id == highlightedId) {
                    1
                } else {
                    String.CASE_INSENSITIVE_ORDER.compare(item1.sortKey, item2.sortKey)
                }
            }
        })?.let {
            root.children.addAll(it)
        }

        val tree = NavTree()
        // The tree is rooted at the topmost ancestor, so the current area and its children appear
        // below their whole parent chain.
        tree.addRoot(topNode)
        tree.selectNode(areaId)
        tree.assignRowPositions()

        // Assign depths starting from the topmost area.
        topNode.assignDepths(0)

        // The adapter gets the highlighted id before the new item set replaces the old one.
        adapter.highlightedId = highlightedAreaId
        adapter.updateItemSet(tree)

        if (!isInline) {
            // Only the non-inline view schedules a height update, with 64dp and 300dp as
            // arguments.
            scheduleHeightUpdate(true, 64.dpToPx(), 300.dpToPx())
        }
    }

    fun loadAreas() {
        // Any earlier query is disposed first, so only results for the current areaId reach
        // populateArea.
        subscription?.let { it.disposeIfNotDisposed() }
        // The async Realm results emit again whenever the data changes. The filters drop results
        // that are not yet loaded or are no longer valid. Results are delivered on the main thread
        // because populateArea updates views. Errors are logged, and the empty error handler then
        // absorbs them.
        subscription = RealmProvider.getCachedMainRealm(AppServices)
                .where(Area::class.java)
                .equalTo("id", areaId)
                .findAllAsync()
                .asFlowable()
                .filter {
                    it.isLoaded
                }
                .filter {
                    it.isValid
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    Logger.error(it, "ERROR Loading area")
                }
                .subscribe({ results: RealmResults<Area> ->
                    results.firstOrNull()?.let {
                        populateArea(it)
                    }
                }, {})
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return AnalyticsScreen.AreaNav
    }

    override fun onItemSelected(item: TreeNode) {
        // A leaf row, or a selected row for which isSingleVisible is true, leaves the list; any
        // other row drills into that area by reloading.
        if ((item.selected && item.isSingleVisible()) || !item.hasChildren) {
            val parent = parentController
            if (parent is ImmersiveController) {
                ((parent.parentController as? ContainerController)?.currentController as? AreaNavView)?.selectArea(item.id)
                parent.popController()
            } else {
                push(AreaController.FACTORY.newInstance(item.id, true))
            }
        } else {
            areaId = item.id
            loadAreas()
        }
    }

    fun updateTitle(title: String) {
        // The string is null when the view or its context is gone. The view model title is still
        // set in that case, but the toolbar is updated only for a non-null string under a
        // ContainerController.
        val string = view?.context?.resources?.getString(R.string.area_nav_title, title)
        createViewModel().title = string
        val parent = parentController
        if (parent is ContainerController && string != null) {
            parent.setToolbarTitle(string)
        }
    }
}
