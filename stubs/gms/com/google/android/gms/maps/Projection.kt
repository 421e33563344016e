// Stand-in for Google Play services maps written for this project: converts between the map's
// screen pixels and LatLng with the Web Mercator projection (256 dp per world width at zoom 0). A
// projection is a snapshot of the camera, the view size and the map padding when it was taken; the
// camera target sits in the middle of the padded area.
package com.google.android.gms.maps

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

internal fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

internal fun mercatorY(latitude: Double): Double {
    val s = sin(Math.toRadians(latitude)).coerceIn(-0.9999, 0.9999)
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}

internal fun mercatorLatLng(x: Double, y: Double) =
    LatLng(Math.toDegrees(2 * atan(exp((0.5 - y.coerceIn(0.0, 1.0)) * 2 * PI)) - PI / 2), x * 360.0 - 180.0)

/** Pixels across the whole world at this zoom. */
internal fun worldSize(zoom: Float, density: Float) = 256.0 * density * 2.0.pow(zoom.toDouble())

class Projection internal constructor(
    private val camera: CameraPosition,
    private val width: Int,
    private val height: Int,
    private val padding: Rect,
    private val density: Float
) {
    private val scale = worldSize(camera.zoom, density)
    private val centerX = padding.left + (width - padding.left - padding.right) / 2.0
    private val centerY = padding.top + (height - padding.top - padding.bottom) / 2.0
    private val targetX = mercatorX(camera.target.longitude)
    private val targetY = mercatorY(camera.target.latitude)

    fun toScreenLocation(location: LatLng): Point {
        var dx = mercatorX(location.longitude) - targetX
        if (dx > 0.5) dx -= 1.0 else if (dx < -0.5) dx += 1.0
        val dy = mercatorY(location.latitude) - targetY
        return Point((centerX + dx * scale).roundToInt(), (centerY + dy * scale).roundToInt())
    }

    fun fromScreenLocation(point: Point): LatLng =
        mercatorLatLng(targetX + (point.x - centerX) / scale, targetY + (point.y - centerY) / scale)

    val visibleRegion: VisibleRegion
        get() {
            val left = padding.left
            val top = padding.top
            val right = width - padding.right
            val bottom = height - padding.bottom
            val nearLeft = fromScreenLocation(Point(left, bottom))
            val nearRight = fromScreenLocation(Point(right, bottom))
            val farLeft = fromScreenLocation(Point(left, top))
            val farRight = fromScreenLocation(Point(right, top))
            // A view wider than the world shows every longitude.
            val bounds = if ((right - left) >= scale) {
                LatLngBounds(LatLng(nearLeft.latitude, -180.0), LatLng(farRight.latitude, 179.999999))
            } else {
                LatLngBounds(LatLng(nearLeft.latitude, nearLeft.longitude), LatLng(farRight.latitude, farRight.longitude))
            }
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds)
        }
}
