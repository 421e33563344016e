// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): shows a
// ClusterManager's clusters on the map.
package com.google.maps.android.clustering.view

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem

interface ClusterRenderer<T : ClusterItem> {
    fun onClustersChanged(clusters: Set<Cluster<T>>)
    fun onAdd()
    fun onRemove()
}
