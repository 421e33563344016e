// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): items
// kept by their point in a quadtree over the given bounds (a node splits into four once it holds
// more than 50 items); items outside the bounds are not kept.
package com.google.maps.android.quadtree

import com.google.maps.android.geometry.Bounds
import com.google.maps.android.geometry.Point

/**
 * Inserts and removes descend to the first child whose bounds hold the point, so a point on a
 * split line lands in the lower-x or lower-y child; the library sends it to the higher one.
 */
class PointQuadTree<T : PointQuadTree.Item> private constructor(private val bounds: Bounds, private val depth: Int) {
    constructor(minX: Double, maxX: Double, minY: Double, maxY: Double) : this(Bounds(minX, maxX, minY, maxY), 0)

    private var items: MutableList<T>? = mutableListOf()
    private var children: List<PointQuadTree<T>>? = null

    fun add(item: T) {
        if (bounds.contains(item.getPoint())) insert(item)
    }

    fun remove(item: T): Boolean {
        val point = item.getPoint()
        if (!bounds.contains(point)) return false
        children?.let { nodes -> return nodes.first { it.bounds.contains(point) }.remove(item) }
        return items?.remove(item) ?: false
    }

    fun clear() {
        children = null
        items = mutableListOf()
    }

    fun search(searchBounds: Bounds): Collection<T> = mutableListOf<T>().also { collect(searchBounds, it) }

    private fun insert(item: T) {
        val point = item.getPoint()
        children?.let { nodes ->
            nodes.first { it.bounds.contains(point) }.insert(item)
            return
        }
        val own = items ?: return
        own.add(item)
        if (own.size > 50 && depth < 40) split(own)
    }

    private fun split(own: List<T>) {
        val midX = (bounds.minX + bounds.maxX) / 2
        val midY = (bounds.minY + bounds.maxY) / 2
        children = listOf(
            PointQuadTree(Bounds(bounds.minX, midX, bounds.minY, midY), depth + 1),
            PointQuadTree(Bounds(midX, bounds.maxX, bounds.minY, midY), depth + 1),
            PointQuadTree(Bounds(bounds.minX, midX, midY, bounds.maxY), depth + 1),
            PointQuadTree(Bounds(midX, bounds.maxX, midY, bounds.maxY), depth + 1)
        )
        items = null
        own.forEach { insert(it) }
    }

    private fun collect(searchBounds: Bounds, into: MutableList<T>) {
        if (!bounds.intersects(searchBounds)) return
        children?.forEach { it.collect(searchBounds, into) }
        items?.forEach { if (searchBounds.contains(it.getPoint())) into.add(it) }
    }

    interface Item {
        fun getPoint(): Point
    }
}
