/*
 * Callbacks the owner of a map view receives for camera idle, map clicks, cluster clicks and trail
 * selection.
 */
package com.raltaren.android.map

interface MapViewListener {
    fun onAreaClusterClicked(cluster: AreaCluster)
    fun onMapClick()
    fun onCameraIdle()
    fun trailsSelected(trails: List<Int>)
}
