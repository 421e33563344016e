// Stand-in for Google Play services maps written for this project (the real map needs the Play
// services app): a point on the earth. As in the real class, latitude is clamped to [-90, 90] and
// longitude wrapped into [-180, 180). It can go into a Bundle, as the real one can.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

class LatLng(latitude: Double, longitude: Double) : Parcelable {
    @JvmField val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    @JvmField val longitude: Double =
        if (longitude >= -180.0 && longitude < 180.0) longitude else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude.toBits() == latitude.toBits() && other.longitude.toBits() == longitude.toBits()

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}
