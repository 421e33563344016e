// Stand-in for android-maps-utils 0.5 written for this project (see Point.kt): a rectangle on a
// plane, edges included.
package com.google.maps.android.geometry

class Bounds(
    @JvmField val minX: Double,
    @JvmField val maxX: Double,
    @JvmField val minY: Double,
    @JvmField val maxY: Double
) {
    fun contains(point: Point): Boolean = point.x in minX..maxX && point.y in minY..maxY

    fun intersects(bounds: Bounds): Boolean =
        bounds.minX <= maxX && minX <= bounds.maxX && bounds.minY <= maxY && minY <= bounds.maxY
}
