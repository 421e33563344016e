// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): groups
// items into clusters for a zoom level.
package com.google.maps.android.clustering.algo

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem

interface Algorithm<T : ClusterItem> {
    fun addItem(item: T)
    fun addItems(items: Collection<T>)
    fun clearItems()
    fun removeItem(item: T)
    fun getClusters(zoom: Double): Set<Cluster<T>>
    fun getItems(): Collection<T>
}
