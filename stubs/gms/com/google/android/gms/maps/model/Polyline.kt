// Stand-in for Google Play services maps written for this project: a line on the map and the
// options it is made from. Width is in screen pixels.
package com.google.android.gms.maps.model

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap

class PolylineOptions {
    val points: MutableList<LatLng> = mutableListOf()
    var color: Int = Color.BLACK
        private set
    var width: Float = 10f
        private set
    var zIndex: Float = 0f
        private set
    var isClickable: Boolean = false
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { this.points.addAll(points) }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun zIndex(zIndex: Float): PolylineOptions = apply { this.zIndex = zIndex }
    fun clickable(clickable: Boolean): PolylineOptions = apply { isClickable = clickable }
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
