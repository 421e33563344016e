/*
 * Converts between the maps-library point and the path geometry point by copying x and y, and
 * tests whether two lat/lng bounds intersect.
 */
package app.map

import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.geometry.Point
import geometry.Point as PathPoint

fun Point.toPoint(): PathPoint = PathPoint(x, y)
fun PathPoint.toMapsPoint(): Point = Point(x, y)


// true when the two bounds overlap
fun LatLngBounds.containsBounds(bounds: LatLngBounds): Boolean {
    // Touching edges count as overlap because the checks use >= and <=.
    val latitudeOverlaps = bounds.northeast.latitude >= southwest.latitude &&
            bounds.southwest.latitude <= northeast.latitude
    val longitudeOverlaps = bounds.northeast.longitude >= southwest.longitude &&
            bounds.southwest.longitude <= northeast.longitude
    return latitudeOverlaps && longitudeOverlaps
}
