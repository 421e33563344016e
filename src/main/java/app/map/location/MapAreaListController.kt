/*
 * Shows root areas read from the main Realm, with the baseId area first and the rest by title, and
 * expands the chain of children leading to selectedId. loadData builds the NavTree off the main
 * thread through buildItemSet, gives it to the adapter and scrolls to the selected row. Row taps
 * come back to onItemSelected, which either moves the selection and rebuilds or reports the area
 * to areaListener. Locate taps are forwarded to areaListener too. The ids and baseId come from the
 * args Bundle made by newInstance.
 */
package app.map.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import app.area.NavTree
import app.area.TreeNode
import app.core.RealmProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import units.BundleBuilder

/**
 * Lists the given areas as roots and expands one selected path under them. Expansion taps reload
 * the tree, and locate taps go to areaListener.
 */
class MapAreaListController(args: Bundle) : Controller(args), DetailPanel, LocateAreaListener {
    /**
     * Host callbacks: onOpenArea opens an area, and onLocateArea receives locate taps forwarded
     * from the adapter.
     */
    interface AreaChangeListener {
        fun onOpenArea(area: TreeNode)
        fun onLocateArea(area: TreeNode)
    }

    override fun onLocateAreaClick(area: TreeNode) {
        areaListener?.onLocateArea(area)
    }

    private var mapConnector: MapConnector? = null

    override fun setMapConnector(connector: MapConnector?) {
        mapConnector = connector
    }

    lateinit var recyclerView: RecyclerView
    /**
     * Id of the area whose ancestor path is expanded; buildItemSet sets it for a one-area list and
     * onItemSelected sets it on expansion.
     */
    var selectedId: Int? = null
        private set
    var areaListener: AreaChangeListener? = null
    override fun popsLastView(): Boolean = true

    /**
     * The controller is its own adapter listener, so row taps arrive at onItemSelected and locate
     * taps at onLocateAreaClick.
     */
    val adapter = MapAreaAdapter(this)

    /**
     * A missing key gives an empty list, and a missing baseId reads as 0 through Bundle.getInt.
     */
    val areaIds: IntArray = args.getIntArray(areaIdsKey) ?: intArrayOf()
    val baseId: Int = args.getInt(baseIdKey)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        recyclerView = inflater.inflate(R.layout.controller_map_area_list, container, false)
                as RecyclerView
        // Without an activity no layout manager is set, and the scroll call in loadData then does
        // nothing.
        activity?.let {
            recyclerView.layoutManager = LinearLayoutManager(it)
        }
        recyclerView.adapter = adapter
        return recyclerView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The tree is rebuilt on every attach, so it reflects the current Realm data and
        // selectedId.
        loadData()
    }

    fun loadData() {
        AppServices.mainScope.launch {
            // Realm is opened and queried on the IO scope; the adapter and the scroll are touched
            // only after await, back on the main scope.
            val itemSet = AppServices.ioScope.async { buildItemSet() }.await()
            adapter.updateItemSet(itemSet)
            // Nothing scrolls when no area is selected or the selected id is absent from the built
            // tree.
            val scrollNode = selectedId?.let { itemSet.findNodeById(it) }
            val scrollPos = scrollNode?.position
            scrollPos?.let {
                recyclerView.layoutManager?.scrollToPosition(it)
            }
        }
    }

    /**
     * Opens its own Realm and closes it through use before returning, which lets loadData call it
     * on the IO scope.
     */
    fun buildItemSet(): NavTree {
        val idChain = mutableSetOf<Int>()
        val realm = RealmProvider.openMainRealm(AppServices)
        return realm.use {
            // A list with a single area selects that area by default, so its children appear
            // expanded.
            if (areaIds.size == 1 && selectedId == null) {
                selectedId = areaIds.first()
            }
            // Ids from the selected area up to the first ancestor that is part of this list
            idChain.let { list ->
                selectedId?.let {
                    // Walks up parentArea: with roots 10 and 20 and selection 35, whose parent is
                    // 30, whose parent is 20, idChain becomes {35, 30, 20}; with no listed
                    // ancestor the walk reaches the top.
                    var area = realm.where(Area::class.java).equalTo("id", it).findFirst()
                    while (area != null) {
                        list.add(area.id)
                        if (areaIds.contains(area.id))
                            break
                        area = area.parentArea
                    }
                }
            }
            val result = ArrayList<TreeNode>()
            var totalCount = 0
            var depth = 0
            // Only the listed ids become roots; the baseId area sorts first and the others sort by
            // title.
            realm.where(Area::class.java).`in`("id", areaIds.toTypedArray())
                .findAll()
                .sortedWith { a, b ->
                    when {
                        a == null || b == null -> 0
                        a.id == baseId -> -1
                        b.id == baseId -> 1
                        else -> a.title.compareTo(b.title)
                    }
                }.forEach { it ->
                    var currentArea: Area? = it
                    // The walk stops at the first listed id, so at most one root lies on idChain,
                    // and only that root is expanded.
                    val node = TreeNode(
                        it.id,
                        it.title,
                        idChain.contains(it.id),
                        it.countChildAreas() > 0
                    )
                    // Complete means both coordinates are non-zero; MapAreaViewHolder shows the
                    // locate button only for complete areas.
                    node.complete = it.x != 0 && it.y != 0
                    result.add(node)
                    var currentNode: TreeNode = node
                    // Expand the children along the selected path
                    while (currentNode.selected && currentNode.hasChildren) {
                        // Each pass adds the current node's children sorted by title and then
                        // descends into its selected child; in the example, 20 and then 30 are
                        // filled, and the loop stops at 35.
                        currentNode.children.addAll(
                            currentArea!!.childAreas?.where()?.sort("title")?.findAll()?.map {
                                TreeNode(
                                        it.id,
                                        it.title,
                                        idChain.contains(it.id),
                                        it.countChildAreas() > 0
                                    ).apply {
                                        // Depth counts levels below the root: the root's children
                                        // get 1 and their children get 2.
                                        this.depth = depth + 1
                                        this.complete = it.x != 0 && it.y != 0
                                    }
                            } ?: emptyList()
                        )
                        // Only one chain passes through each node, so at most one child is
                        // selected; when none is, expansion ends.
                        val selectedChild = currentNode.children.lastOrNull { it.selected }
                        if (selectedChild != null) {
                            currentArea = realm.where(Area::class.java).equalTo("id", selectedChild.id).findFirst()
                            currentNode = selectedChild
                        } else {
                            break
                        }
                        depth++
                    }

                    // Each root receives, as its start value, the running total of subtreeSize
                    // from the roots before it.
                    node.assignPositions(totalCount)
                    totalCount += node.subtreeSize()
                }

            NavTree().apply {
                getRoots().addAll(result)
                assignRowPositions()
            }
        }
    }

    /**
     * An area with children that is not single-visible becomes the selection and the tree is
     * rebuilt. A leaf or the already selected area goes to onOpenArea. Any other tap does nothing.
     */
    override fun onItemSelected(item: TreeNode) {
        if (!item.isSingleVisible() && item.hasChildren) {
            selectedId = item.id
            loadData()
        } else if (item.selected || !item.hasChildren) {
            areaListener?.onOpenArea(item)
        }
    }

    companion object {
        val baseIdKey = "BASE_ID"
        val areaIdsKey = "AREA_IDS"

        /**
         * Packs the ids and baseId into the Bundle that the constructor reads back through
         * areaIdsKey and baseIdKey.
         */
        fun newInstance(
            baseId: Int,
            ids: List<Int>
        ) = MapAreaListController(
            BundleBuilder(Bundle())
                .putIntArray(areaIdsKey, ids.toIntArray())
                .putInt(baseIdKey, baseId)
                .build()
        )
    }
}
