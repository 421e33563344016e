/*
 * Extension functions that move positions between Android Location, LatLng and LatLngBounds and
 * the projected integer x/y form, all through CoordinateConverter. Latitude always maps to y and
 * longitude to x. Boxes take north as top and east as right, so a round trip through toBoundingBox
 * and toLatLngBounds keeps each corner on its side.
 */
package app.map

import android.location.Location
import app.geo.CoordinateConverter
import app.common.dpToPx
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.pow

/**
 * Only latitude and longitude are set. Time, accuracy and the other fields stay at their defaults.
 */
fun net.daldetra.aputils.utils.Location.toAndroidLocation() =
    Location("net.example.Location").also {
        val latLng = toLatLng()
        it.latitude = latLng.latitude
        it.longitude = latLng.longitude
    }

/**
 * Projects longitude to x and latitude to y, the reverse of toLatLng.
 */
fun Location.toCoreLocation(): net.daldetra.aputils.utils.Location =
    CoreLocation(
        CoordinateConverter.longitudeToX(longitude),
        CoordinateConverter.latitudeToY(latitude)
    )

fun net.daldetra.aputils.utils.Location.toLatLng(): LatLng {
    val lat = CoordinateConverter.yToLatitude(y)
    val lng = CoordinateConverter.xToLongitude(x)
    return LatLng(lat, lng)
}

/**
 * Corner longitudes and latitudes of the bounds are projected separately, each to its own tile
 * axis.
 */
fun LatLngBounds.southWestTileX() = CoordinateConverter.longitudeToX(southwest.longitude)

fun LatLngBounds.northEastTileX() = CoordinateConverter.longitudeToX(northeast.longitude)

fun LatLngBounds.southWestTileY() = CoordinateConverter.latitudeToY(southwest.latitude)

fun LatLngBounds.northEastTileY() = CoordinateConverter.latitudeToY(northeast.latitude)

/**
 * The bounds' corners as a box: north is the top and east the right.
 */
fun LatLngBounds.toBoundingBox() =
    BoundingBox(northEastTileY(), southWestTileX(), southWestTileY(), northEastTileX())

/**
 * Projected x/y units per screen pixel (256 to a tile) at the camera's zoom.
 */
fun GoogleMap.pixelSize() =
    (CoordinateConverter.longitudeToX(180.0) - CoordinateConverter.longitudeToX(-180.0)) /
        (256 * 2.0.pow(cameraPosition.zoom.toDouble()))

/**
 * LatLngBounds rejects a southwest latitude above the northeast one, so bottom() must convert to a
 * latitude no greater than top()'s.
 */
fun app.geo.BoundingBox.toLatLngBounds() =
    LatLngBounds(toSouthwestLatLng(), toNortheastLatLng())

/**
 * The top and right edges form the northeast corner. The bottom and left edges form the southwest
 * corner.
 */
fun app.geo.BoundingBox.toNortheastLatLng() =
    LatLng(
        CoordinateConverter.yToLatitude(top()),
        CoordinateConverter.xToLongitude(right())
    )

fun app.geo.BoundingBox.toSouthwestLatLng() =
    LatLng(
        CoordinateConverter.yToLatitude(bottom()),
        CoordinateConverter.xToLongitude(left())
    )

private val CLUSTER_SIZE_PX = 256.dpToPx()

private val MARKER_SIZE_PX = 256.dpToPx()

private const val MAX_ZOOM = 21
