/*
 * Groups map areas into clusters for the map clustering library. Each getClusters call loads the
 * areas in the visible region and the zoom's level window from the Realm database, adding only
 * unseen ids to a shared list and point quadtree. It then walks the items by level and popularity.
 * Each unvisited item becomes an anchor, and nearby items of equal or deeper level join its
 * cluster, moving between clusters when a closer anchor or a child area's cluster claims them. The
 * list and tree are changed only under a lock on the tree, and a change of level window empties
 * everything.
 */
package com.raltaren.android.map

import android.util.SparseArray
import com.google.android.gms.maps.model.LatLngBounds
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import app.map.northEastTileX
import app.map.northEastTileY
import app.map.southWestTileX
import app.map.southWestTileY
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.algo.Algorithm
import com.google.maps.android.geometry.Bounds
import com.google.maps.android.geometry.Point
import com.google.maps.android.projection.SphericalMercatorProjection
import com.google.maps.android.quadtree.PointQuadTree
import io.realm.Sort
import app.core.RealmProvider
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Clusters are rebuilt on every getClusters() call from the items loaded so far; the level
 * window and the visible bounds come from the zoom and boundsProvider.
 */
class AreaClusterer(
    private val boundsProvider: BoundsProvider
): Algorithm<AreaItem> {

    /**
     * Supplies the visible map region, read once per getClusters call for both the database query
     * and the size filter.
     */
    interface BoundsProvider {
        fun getBounds(): LatLngBounds
    }

    /**
     * Areas keyed by id, filled by queryAreas so later queries skip areas already loaded; emptied
     * only by clearItems.
     */
    private val itemsById = mutableMapOf<Int, AreaItem>()
    private val items = mutableListOf<AreaItem>()
    /**
     * The tree spans 0 to 1 on both axes, and searchSpan below is measured in that same unit
     * space.
     */
    private val tree = PointQuadTree<AreaItem>(0.0, 1.0, 0.0, 1.0)

    /**
     * Copies the list under the lock, so the caller can iterate while addItem or removeItem change
     * it.
     */
    override fun getItems(): Collection<AreaItem> {
        val items = mutableListOf<AreaItem>()
        synchronized (tree) {
            this.items.forEach { items += it }
        }
        return items
    }

    companion object ClusterMath {

        val projection = SphericalMercatorProjection(1.0)

        val scaleFactor = 2.2

        fun squaredDistance(a: Point, b: Point): Double {
            val x1 = a.x
            val x2 = b.x
            val y1 = a.y
            val y2 = b.y
            return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)
        }

        /**
         * One sine period per 18 zoom levels, giving 0 to 65: zoom 0 gives sin(-π/2) = -1 and so
         * 0, zoom 4.5 gives 32.5, zoom 9 gives 65, and zoom 18 gives 0 again.
         */
        fun tileSizeAt(zoom: Float): Float {
            return (65 * ((sin((zoom / 18 - 0.25) * (2 * PI)) + 1) / 2)).toFloat()
        }

        // Deepest area level (the largest level number) shown at this zoom; null means no limit.
        fun deepestLevelFor(zoom: Float): Int? {
            // Together with shallowestLevelFor: zoom 5 shows only level 0, zoom 8 only level 1,
            // zoom 10 level 1 and deeper, and zoom 12 level 2 and deeper.
            return when {
                zoom <= 6f -> 0
                zoom <= 9f -> 1
                else -> null
            }
        }

        // Shallowest area level (the smallest level number) shown at this zoom; null means no
        // limit.
        fun shallowestLevelFor(zoom: Float): Int? {
            return when {
                zoom > 10f -> 2
                zoom > 6f -> 1
                else -> null
            }
        }

        fun getBoundsSize(bounds: LatLngBounds): Double {
            val fromCorner = projection.toPoint(bounds.northeast)
            val toCorner = projection.toPoint(bounds.southwest)
            // Corner-to-corner diagonal. getClusters() only uses the ratio of two such sizes, so the
            // 2.2 and 10000 factors cancel there.
            return sqrt(squaredDistance(fromCorner, toCorner)) / scaleFactor * 10000
        }
    }

    override fun getClusters(zoom: Double): Set<Cluster<AreaItem>> {
        val zoomLevel = zoom.toFloat()
        // Uses the fractional zoom for the tile size but the whole zoom for the scale; at zoom
        // 9.0, (65 + 65) / 2^9 / 256 ≈ 0.00099 units.
        val searchSpan = (tileSizeAt(zoomLevel) + 65.0) / 2.0.pow(zoom.toInt().toDouble()) / 256
        val visited = HashSet<AreaItem>()
        val clusters = HashSet<Cluster<AreaItem>>()
        val distances = HashMap<AreaItem, Double>()

        val clusterById = SparseArray<AreaCluster>()

        // Missing limits become the extreme ints, so the comparisons below need no null checks and
        // the query's level filters match every level.
        val deepestLevel = deepestLevelFor(zoomLevel) ?: Int.MAX_VALUE
        val shallowestLevel = shallowestLevelFor(zoomLevel) ?: Int.MIN_VALUE

        val bounds = boundsProvider.getBounds()
        val maxSize = getBoundsSize(bounds)

        // A new window empties items, tree and itemsById, so areas of the old levels drop out and
        // the query below reloads everything in view.
        if (deepestLevel != lastDeepestLevel || shallowestLevel != lastShallowestLevel) {
            clearItems()
        }
        lastDeepestLevel = deepestLevel
        lastShallowestLevel = shallowestLevel

        // Only areas whose ids are not yet in itemsById come back, so items build up across calls
        // as the map pans.
        addItems(queryAreas(bounds, shallowestLevel, deepestLevel))

        synchronized(tree) {
            // Sorted by ascending level, then higher popularity first. The break below depends on
            // this order: once one item is above deepestLevel, all later ones are too.
            val sortedItems = items.sortedWith(TieBreakComparator(LevelComparator()))
            for (item in sortedItems) {
                if (item in visited) continue
                item.clearTree()
                if (item.level > deepestLevel) break
                if (item.level < shallowestLevel) continue
                // For example, an area whose diagonal is three times the view's gives 3.0 > 2.0
                // and is never an anchor, though it can still join another anchor's cluster.
                val size = getBoundsSize(item.bounds)
                // Skip areas much larger than the visible region once a lower level limit applies.
                if (shallowestLevel > Int.MIN_VALUE && size / maxSize > 2.0) {
                    continue
                }
                // A square whose side is searchSpan, centred on the anchor.
                val searchBounds = boundsAround(item.getPoint(), searchSpan)
                val nearby = tree.search(searchBounds)
                val nearbySorted = nearby.sortedWith(TieBreakComparator(LevelComparator()))
                val cluster = AreaCluster(item, deepestLevel)
                clusters.add(cluster)
                for (member in nearbySorted) {
                    member.clearTree()
                    // The anchor itself has an equal level, so it passes this check and joins
                    // its own cluster.
                    if (member.level < item.level) continue
                    if (member.level > deepestLevel) break
                    if (member.level < shallowestLevel) continue
                    visited.add(member)
                    val previousDistance = distances[member]
                    val dist = squaredDistance(member.getPoint(), item.getPoint())
                    // A member placed earlier stays put if its old squared distance is smaller.
                    // Otherwise, such as 0.004 before and 0.001 now, it leaves its cluster unless
                    // that cluster is anchored on its parent. If no cluster is recorded for it, it
                    // is simply placed again.
                    if (previousDistance != null) {
                        if (!(previousDistance < dist)) {
                            val currentCluster = clusterById[member.areaId]
                            if (currentCluster != null) {
                                if (currentCluster.anchorItem.areaId != member.parentId) {
                                    currentCluster.removeItem(member)
                                } else {
                                    continue
                                }
                            }
                        } else {
                            continue
                        }
                    }
                    // Prefer joining a cluster anchored on one of this area's children when it is close enough.
                    var added = false
                    // clusterById maps an area id to the cluster holding it, so a child is found
                    // only if the child was placed earlier in this pass.
                    for (childId in member.childIds) {
                        val childCluster = clusterById[childId] ?: continue
                        val anchorPoint = childCluster.anchorItem.getPoint()
                        val memberPoint = member.getPoint()
                        val childDistance = squaredDistance(anchorPoint, memberPoint)
                        // Squared distances, so the child's anchor may be up to about 1.41 times
                        // as far; with dist 0.001, a child anchor at 0.0015 wins because 0.0015 <
                        // 0.002.
                        if (childDistance < 2 * dist) {
                            childCluster.addItem(member)
                            clusterById.put(member.areaId, childCluster)
                            distances[member] = childDistance
                            added = true
                            break
                        }
                    }
                    if (!added) {
                        distances[member] = dist
                        cluster.addItem(member)
                        clusterById.put(member.areaId, cluster)
                    }
                }
            }
        }
        return clusters
    }

    override fun addItems(items: Collection<AreaItem>) {
        for (item in items) {
            addItem(item)
        }
    }

    override fun addItem(item: AreaItem) {
        synchronized(tree) {
            this@AreaClusterer.items += item
            this.tree.add(item)
        }
    }

    override fun removeItem(item: AreaItem) {
        synchronized(tree) {
            this@AreaClusterer.items -= item
            this.tree.remove(item)
        }
    }

    override fun clearItems() {
        synchronized(tree) {
            this.items.clear()
            this.tree.clear()
            this.itemsById.clear()
        }
    }

    /**
     * These start at the values used for "no limit", so the first call clears only when its window
     * has a limit.
     */
    private var lastDeepestLevel: Int = Int.MAX_VALUE
    private var lastShallowestLevel: Int = Int.MIN_VALUE

    fun queryAreas(
        region: LatLngBounds,
        fromLevel: Int?,
        toLevel: Int?
    ): List<AreaItem> {
        // The query keeps areas with routes, nonzero x and y, and tile coordinates strictly inside
        // the region. It returns them sorted as TieBreakComparator sorts, and the Realm is closed
        // once the mapping to AreaItem ends.
        RealmProvider.openMainRealm(AppServices).use { realm ->
            var query = realm.where(Area::class.java)
                .notEqualTo("x", 0)
                .notEqualTo("y", 0)
                .greaterThan("x", region.southWestTileX())
                .lessThan("x", region.northEastTileX())
                .lessThan("y", region.northEastTileY())
                .greaterThan("y", region.southWestTileY())
                .greaterThan("numRoutes", 0)
            if (fromLevel != null) {
                query = query.greaterThanOrEqualTo("level", fromLevel)
            }
            if (toLevel != null) {
                query = query.lessThanOrEqualTo("level", toLevel)
            }
            return query.sort(
                arrayOf("level","popularity"),
                arrayOf(Sort.ASCENDING, Sort.DESCENDING)
            ).findAll().filter {
                // Drops ids already loaded; each new item is then recorded in itemsById so it is
                // not loaded twice.
                itemsById[it.id] == null
            }.map {
                AreaItem(it).also {
                    itemsById[it.areaId] = it
                }
            }
        }
    }

    /**
     * size is the full side length; Bounds takes minX, maxX, minY and maxY in that order.
     */
    private fun boundsAround(center: Point, size: Double): Bounds {
        val half = size / 2
        val x = center.x
        val y = center.y
        return Bounds(x - half, x + half, y - half, y + half)
    }


    /**
     * For example, two level-1 items with popularity 50 and 80 are ordered with the 80 one first.
     */
    private class TieBreakComparator(private val comparator: Comparator<AreaItem>) : Comparator<AreaItem> {
        override fun compare(first: AreaItem, second: AreaItem): Int {
            val compare = comparator.compare(first, second)
            // Ties go to the higher popularity first.
            return if (compare == 0) {
                second.popularity compareTo first.popularity
            } else compare
        }
    }

    private class LevelComparator : Comparator<AreaItem> {
        override fun compare(first: AreaItem, second: AreaItem): Int {
            return first.level compareTo second.level
        }
    }

}
