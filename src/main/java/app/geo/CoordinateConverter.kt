package app.geo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Converts between latitude/longitude and the whole-number x/y the models store: spherical
 * Mercator metres (x grows eastward, y northward).
 */
object CoordinateConverter {
    private const val EARTH_RADIUS = 6378137.0

    fun toRadians(degrees: Double): Double = degrees * PI / 180

    fun longitudeToX(longitude: Double): Int = (EARTH_RADIUS * toRadians(longitude)).roundToInt()

    fun latitudeToY(latitude: Double): Int =
        (EARTH_RADIUS * ln(tan(PI / 4 + toRadians(latitude) / 2))).roundToInt()

    fun xToLongitude(x: Int): Double = x / EARTH_RADIUS * 180 / PI

    fun yToLatitude(y: Int): Double = (2 * atan(exp(y / EARTH_RADIUS)) - PI / 2) * 180 / PI
}
