// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): items
// shown together as one marker.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface Cluster<T : ClusterItem> {
    fun getPosition(): LatLng
    fun getItems(): Collection<T>
    fun getSize(): Int
}
