// Stand-in for Google Play services maps written for this project: a marker on the map and the
// options it is made from. The map keeps its markers and draws them.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    internal var position: LatLng? = null
        private set
    internal var icon: BitmapDescriptor? = null
        private set
    internal var anchorU: Float = 0.5f
        private set
    internal var anchorV: Float = 1f
        private set
    internal var zIndex: Float = 0f
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun icon(iconDescriptor: BitmapDescriptor?): MarkerOptions = apply { icon = iconDescriptor }
    fun anchor(u: Float, v: Float): MarkerOptions = apply { anchorU = u; anchorV = v }
    fun zIndex(zIndex: Float): MarkerOptions = apply { this.zIndex = zIndex }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    internal val icon = options.icon
    internal val anchorU = options.anchorU
    internal val anchorV = options.anchorV
    internal val zIndex = options.zIndex

    val position: LatLng = requireNotNull(options.position) { "no position in MarkerOptions" }

    var rotation: Float = 0f
        set(value) {
            field = value
            map.changed()
        }

    fun remove() {
        map.markers.remove(this)
        map.changed()
    }
}
