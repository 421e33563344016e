// Stand-in for Google Play services maps written for this project: options for a MapView made in
// code. The stand-in map has no toolbar, so mapToolbarEnabled changes nothing it draws.
package com.google.android.gms.maps

class GoogleMapOptions {
    var liteMode: Boolean? = null
        private set
    internal var mapType: Int = GoogleMap.MAP_TYPE_NORMAL
        private set

    fun liteMode(enabled: Boolean): GoogleMapOptions = apply { liteMode = enabled }
    fun mapType(mapType: Int): GoogleMapOptions = apply { this.mapType = mapType }
    fun mapToolbarEnabled(enabled: Boolean): GoogleMapOptions = this
}
