/*
 * A map cluster fixed at its first item's position. It holds top-level AreaItems that can nest
 * under one another through AreaItem.addItem and removeItem. Adding first tries to nest the new
 * item under an existing member; otherwise the new item takes in any members it accepts and joins
 * the top level. Equality and hashing use only the anchor's areaId.
 */
package com.raltaren.android.map

import com.google.android.gms.maps.model.LatLng

import com.google.maps.android.clustering.Cluster

class AreaCluster(item: AreaItem, val deepestLevel: Int) : Cluster<AreaItem> {

    val anchorItem: AreaItem = item
    val members: MutableList<AreaItem> = ArrayList()
    /**
     * The position is taken once from the anchor and never changes as members change; the
     * constructor does not add the anchor to members, so the size is 0 until addItem is called.
     */
    private val clusterPosition: LatLng = item.getPosition()
    override fun getPosition(): LatLng = clusterPosition
    override fun getItems(): Collection<AreaItem> = members
    override fun getSize(): Int = members.size

    fun getMemberCount(): Int = members.size

    fun addItem(item: AreaItem) {
        var added = false
        // The first member that accepts the item takes it, and later members are not tried.
        for (other in members) {
            added = other.addItem(item)
            if (added) {
                break
            }
        }
        if (!added) {
            val itemsToRemove = ArrayList<AreaItem>()
            for (other in members) {
                // Members the new item accepts become its children and are removed from the top
                // level below.
                if (item.addItem(other)) {
                    itemsToRemove.add(other)
                }
            }
            for (i in itemsToRemove) {
                members.remove(i)
            }
        }

        if (!added) {
            members.add(item)
        }
    }

    fun removeItem(item: AreaItem): AreaItem? {
        val index = members.indexOf(item)
        // An item that is not a top-level member is searched for inside each member's nesting, and
        // the first non-null result is used.
        var removedItem = if (index < 0) {
            var removed: AreaItem? = null
            for (other in members) {
                removed = other.removeItem(item)
                if (removed != null) {
                    break
                }
            }
            removed
        } else {
            members.removeAt(index)
        }

        // The removed item's children are put back into this cluster
        removedItem?.apply {
            // Children are re-added through addItem, so they may nest again or become top-level
            // members; an empty child list gives an empty range.
            for (i in 0..children.size - 1) {
                this@AreaCluster.addItem(children[i])
            }
            clearChildren()
        }

        return removedItem
    }

    override fun equals(other: Any?): Boolean {
        return other is AreaCluster && other.anchorItem.areaId == anchorItem.areaId
    }

    /**
     * Matches equals: clusters with the same anchor areaId get the same hash.
     */
    override fun hashCode(): Int = anchorItem.areaId

    override fun toString(): String {
        return "$anchorItem: $members"
    }
}
