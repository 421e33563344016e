// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): the
// spherical Mercator projection onto a square plane worldWidth wide, x growing east from the 180th
// meridian and y growing south from the top of the map.
package com.google.maps.android.projection

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.geometry.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

class SphericalMercatorProjection(private val worldWidth: Double) {
    fun toPoint(latLng: LatLng): Point {
        val x = latLng.longitude / 360 + 0.5
        val s = sin(Math.toRadians(latLng.latitude))
        val y = 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
        return Point(x * worldWidth, y * worldWidth)
    }

    fun toLatLng(point: Point): LatLng {
        val x = point.x / worldWidth - 0.5
        val y = 0.5 - point.y / worldWidth
        return LatLng(90 - Math.toDegrees(2 * atan(exp(-y * 2 * PI))), x * 360)
    }
}
