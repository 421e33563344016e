/*
 * Wraps an Area as an item for map clustering and for a point quadtree. Its values are copied from
 * the area when the item is built. The children list turns items into a tree: addItem places each
 * item under the node whose areaId matches its parentId, and removeItem searches that tree
 * depth-first. Equality and hashing use only areaId, and sorting is by level, then by popularity.
 */
package com.raltaren.android.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.geometry.Point
import com.google.maps.android.quadtree.PointQuadTree
import com.raltaren.android.model.Area
import app.map.toLatLng
import app.map.toLatLngBounds

class AreaItem(area: Area) : ClusterItem, PointQuadTree.Item, Comparable<AreaItem> {
    val areaId: Int = area.id
    val numRoutes = area.numRoutes
    val numSubAreas = area.numMappedSubAreas
    /**
     * Areas without a parent get 0, which addItem compares against other items' areaId.
     */
    val parentId: Int = area.parentArea?.id ?: 0
    /**
     * Child ids go through a comma string, for example ids 4 and 9 become "4,9" and then [4, 9].
     */
    private val childIdsCsv = area.childAreas?.joinToString(",") { it.id.toString() } ?: ""
    private val packageRefId = area.packageRef?.id
    val level = area.level
    private val title = area.title
    private val position = area.toLatLng()
    private val numChildAreas = area.countChildAreas()
    private val numComments = area.comments.size
    private val numRoutesThisArea = area.numRoutesThisArea
    val bounds = area.toLatLngBounds()
    val children = mutableListOf<AreaItem>()
    /**
     * Projected once at construction through the shared AreaClusterer projection; getPoint returns
     * it for the quadtree.
     */
    val projectedPoint = AreaClusterer.projection.toPoint(position)
    val popularity = area.popularity
    /**
     * The emptiness check matters because splitting "" yields one empty string, and toInt would
     * throw on it.
     */
    val childIds = if (childIdsCsv.isNotEmpty()) childIdsCsv.split(",").map { it.toInt() } else listOf()

    override fun getSnippet(): String {
        return ""
    }

    override fun getPoint(): Point = projectedPoint

    override fun getPosition(): LatLng = position

    override fun getTitle(): String = title

    /**
     * Depth-first search: attach as a direct child on an id match, otherwise try each child
     * subtree in turn. The parent must already be in the tree, or this returns false. Adding the
     * same item twice stores it twice.
     */
    fun addItem(item: AreaItem): Boolean {
        if (item.parentId == areaId) {
            children.add(item)
            return true
        }

        children.forEach { child ->
            if (child.addItem(item)) {
                return true
            }
        }

        return false
    }

    /**
     * Empties this node's list and each direct child's list.
     */
    fun clearTree() {
        children.forEach { it.clearChildren() }
        clearChildren()
    }

    /**
     * For example, level 1 sorts before level 2; between two level-2 items, popularity 80 sorts
     * before 30.
     */
    override fun compareTo(other: AreaItem): Int {
        // Ascending by level. Ties put the higher popularity first.
        return if (level == other.level) other.popularity.compareTo(this.popularity) else level.compareTo(other.level)
    }

    /**
     * Because of this, indexOf in removeItem matches any instance with the same areaId.
     */
    override fun equals(other: Any?): Boolean {
        return other is AreaItem && other.areaId == areaId
    }

    override fun hashCode(): Int {
        return areaId
    }

    fun clearChildren() {
        children.clear()
    }

    /**
     * Checks this node's direct children first, then recurses into each child. It returns the
     * removed item, or null if it is found nowhere in the subtree.
     */
    fun removeItem(item: AreaItem): AreaItem? {
        var removed: AreaItem? = null
        val index = children.indexOf(item)
        if (index >= 0) {
            removed = children.removeAt(index)
        }
        if (removed != null) {
            return removed
        }

        children.forEach { child ->
            removed = child.removeItem(item)
            if (removed != null) {
                return removed
            }
        }

        return null
    }

    override fun toString(): String {
        return "Item($title/$areaId, numRoutes=$numRoutes, parentId=$parentId, numChildren=${children.size})"
    }
}
