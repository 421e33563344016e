// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): an item
// that ClusterManager places on the map.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface ClusterItem {
    fun getPosition(): LatLng
    fun getTitle(): String
    fun getSnippet(): String
}
