// Stand-in for Google Play services maps written for this project: a line on the map and the
// options it is made from. Width is in screen pixels. The stand-in map reports no polyline clicks,
// so clickable changes nothing.
package com.google.android.gms.maps.model

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap

class PolylineOptions {
    internal val points: MutableList<LatLng> = mutableListOf()
    internal var color: Int = Color.BLACK
        private set
    internal var width: Float = 10f
        private set
    internal var zIndex: Float = 0f
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { this.points.addAll(points) }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun zIndex(zIndex: Float): PolylineOptions = apply { this.zIndex = zIndex }
    fun clickable(clickable: Boolean): PolylineOptions = this
}

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    internal val points = options.points.toList()
    internal val color = options.color
    internal val width = options.width
    internal val zIndex = options.zIndex

    fun remove() {
        map.polylines.remove(this)
        map.changed()
    }
}
