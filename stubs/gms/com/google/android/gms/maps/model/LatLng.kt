// Stand-in for Google Play services maps written for this project (the real map needs the Play
// services app): a point on the earth. As in the real class, latitude is clamped to [-90, 90] and
// longitude wrapped into [-180, 180).
package com.google.android.gms.maps.model

class LatLng(latitude: Double, longitude: Double) {
    @JvmField val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    @JvmField val longitude: Double =
        if (longitude >= -180.0 && longitude < 180.0) longitude else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude.toBits() == latitude.toBits() && other.longitude.toBits() == longitude.toBits()

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"
}
