/*
 * Shows a tree of areas built from the user's stored routes, so the user can drill into an area
 * and confirm one. createView sets up the list and the loading layout, and onViewCreated starts
 * loadData. loadData switches to the loading state, builds a NavTree off the main thread in
 * loadItemSet, hands it to the adapter, then fades back to the list. Taps return through
 * onItemSelected: the "All" row, a leaf, or a tap on the already selected area goes to listener.
 * Any other area with children becomes the new selection. areaId and itemSet are the state that
 * loading and selection share.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListener
import app.area.NavTree
import app.area.TreeNode
import app.auth.TrackedScreen
import app.common.dpToPx
import app.controller.ControllerParams
import app.controller.RecyclerSyncController
import app.core.AnalyticsScreen
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AreaNavFilterController(args: Bundle) :
    RecyclerSyncController(args),
    ItemListener {

    override lateinit var recyclerView: RecyclerView
    lateinit var loadingLayout: View

    var listener: ItemListener? = null

    /**
     * Holds the same tree given to the adapter and stays null until loadData finishes, so a tap
     * that would expand an area does nothing before then.
     */
    var itemSet: NavTree? = null

    private var mode: LoadState = LoadState.Loaded

    val adapter = AreaNavAdapter(listener = this)

    /**
     * Starts as the area passed in the arguments and is replaced each time a parent area is
     * expanded; it decides which node gets selected and when a tap counts as a confirmation.
     */
    private var areaId = args.getInt(AreaFilterSelectionController.FACTORY.areaIdKey)

    enum class LoadState {
        Loading,
        Loaded
    }

    private val filterSyncType: UserSyncType =
        try {
            val userSyncType = args.getString(AreaFilterSelectionController.FACTORY.userSyncTypeKey, UserSyncType.Todos.toString())
            UserSyncType.valueOf(userSyncType)
        } catch (e: Exception) {
            UserSyncType.Ticks
        }

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.FilterPersonalItem

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
            "Area Filter",
            true,
            false,
        )
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.controller_area_nav_filter, container, false)

        recyclerView = view.findViewById(R.id.area_nav_filter_recycler_view)

        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
        }

        recyclerView.adapter = adapter
        loadingLayout = view.findViewById(R.id.loading_layout)

        return view
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        loadData()
    }

    /**
     * Selected rows and depth-0 rows (top-level areas and the "All" row) are 64dp and all others
     * are 48dp; a position with no visible item, or no tree yet, gives 0.
     */
    override fun getItemHeight(i: Int): Int {
        val item = adapter.itemSet?.let { it.getVisibleItemAt(i) }
        return item?.let {
            if (it.selected || it.depth == 0) {
                64.dpToPx()
            } else {
                48.dpToPx()
            }
        } ?: 0
    }

    fun loadData() {
        // animateMode uses recyclerView and loadingLayout, so loadData must not run before
        // createView has set them.
        animateMode(LoadState.Loading, true)
        AppServices.mainScope.launch {
            // Only the Realm query and the tree build run on IO; the code after withContext
            // resumes in mainScope, where the adapter and the views are updated.
            val listItems = withContext(Dispatchers.IO) {
                loadItemSet()
            }
            animateMode(LoadState.Loaded, true)

            adapter.updateItemSet(listItems)
            this@AreaNavFilterController.itemSet = listItems

            scheduleHeightUpdate(true, 64.dpToPx(), 300.dpToPx())
        }
    }

    fun loadItemSet(): NavTree {
        return RealmProvider.openUserRealm(AppServices).use { realm ->
            val items = realm.where(UserRoute::class.java)
            if (filterSyncType == UserSyncType.Ticks) {
                items
                    .isNotNull("latestTickDate")
                    .notEqualTo("ticks.stateName", "PendingDelete")
            } else {
                items
                    .isNotNull("todo")
                    .notEqualTo("todo.stateName", "PendingDelete")
            }.let {
                // Maps each folder id seen so far to the single node kept for it, so shared
                // ancestors are linked only once.
                val nodesById: MutableMap<Int, TreeNode> = mutableMapOf()
                val tree = NavTree()
                it.findAll().forEach { route ->
                    route.toAreaChain()?.let { folder ->
                        if (nodesById[folder.id] == null) {
                            nodesById[folder.id] = folder

                            // Walk up the parent chain, linking into an already known ancestor or registering a new root
                            var child = folder
                            var parent = child.parent
                            // A folder with no parent is a top-level area, so it is a new root itself.
                            if (parent == null) {
                                tree.addRoot(folder)
                            }
                            while (parent != null) {
                                val existingParent = nodesById[parent.id]
                                if (existingParent != null) {
                                    existingParent.addChild(child)
                                    child.parent = existingParent
                                    break
                                } else {
                                    nodesById[parent.id] = parent
                                    child = parent
                                    parent = child.parent

                                    if (parent == null) {
                                        tree.addRoot(child)
                                    }
                                }
                            }
                        }

                        // Only the route's own folder is incremented here, and always on the
                        // stored node, not on the fresh chain object.
                        nodesById[folder.id]?.let { f ->
                            f.incrementCount()
                        }
                    }
                }

                // "All" is inserted after sorting, and its id 0 is what onItemSelected checks to
                // recognise it.
                tree.sortTree()
                tree.insertRoot(TreeNode(0, "All", false, false).apply {
                    this.depth = 0
                    // Counts every matching route, including any whose toAreaChain() returned
                    // null, so this total can exceed the sum of the folder counts.
                    this.count = it.count().toInt()
                })
                tree.selectNode(areaId)
                tree.assignRowPositions()
                tree
            }
        }
    }

    fun animateMode(mode: LoadState, animate: Boolean) {
        this.mode = mode
        val goneIfModeNotLoaded = if (mode != LoadState.Loaded) View.GONE else View.VISIBLE
        val goneIfModeNotLoading = if (mode != LoadState.Loading) View.GONE else View.VISIBLE
        if (animate) {
            // The view being shown starts at alpha 0 and the one being hidden at 1, and both are
            // made visible so the cross-fade can be seen. Each end action then hides whichever
            // view does not match the mode; for Loading, the list fades to 0 and becomes GONE.
            recyclerView.alpha = if (mode == LoadState.Loaded) 0f else 1f
            loadingLayout.alpha = if (mode == LoadState.Loading) 0f else 1f
            recyclerView.visibility = View.VISIBLE
            loadingLayout.visibility = View.VISIBLE

            recyclerView
                .animate()
                .alpha(if (mode == LoadState.Loaded) 1f else 0f)
                .withEndAction {
                    recyclerView.visibility = goneIfModeNotLoaded
                }
            loadingLayout
                .animate()
                .alpha(if (mode == LoadState.Loading) 1f else 0f)
                .withEndAction {
                    loadingLayout.visibility = goneIfModeNotLoading
                }
        } else {
            recyclerView.visibility = goneIfModeNotLoaded
            loadingLayout.visibility = goneIfModeNotLoading
        }
    }

    override fun onItemSelected(item: TreeNode) {
        // The "All" row, a leaf, or the already selected area is passed on to listener; any other
        // area with children is expanded instead.
        if (item.id == 0) {
            // All
            listener?.onItemSelected(item)
        } else if (!item.hasChildren) {
            // Leaf node
            listener?.onItemSelected(item)
        } else if (areaId == item.id) {
            // Confirm
            listener?.onItemSelected(item)
        } else {
            // expand selection
            itemSet?.also {
                // Clears the old selection before marking the tapped area, and stores its id so
                // the next tap on it counts as a confirmation.
                it.deselectAll()
                it.selectNode(item.id)
                this.areaId = item.id
                adapter.updateItemSet(it)

                scheduleHeightUpdate(true, 64.dpToPx(), 300.dpToPx())
            }
        }
    }
}
