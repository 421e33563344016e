// Stand-in for Google Play services maps written for this project: a latitude/longitude rectangle.
// A box whose western edge lies east of its eastern edge crosses the 180th meridian. It can go
// into a Bundle, as the real one can.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A latitude/longitude box that checks its latitudes, tests whether points lie inside it and can
 * be written to a Parcel.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) : Parcelable {
    init {
        require(northeast.latitude >= southwest.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    fun contains(point: LatLng): Boolean {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false
        val west = southwest.longitude
        val east = northeast.longitude
        return if (west <= east) point.longitude in west..east else point.longitude >= west || point.longitude <= east
    }

    override fun toString(): String = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        southwest.writeToParcel(dest, flags)
        northeast.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLngBounds> {
            override fun createFromParcel(source: Parcel) =
                LatLngBounds(LatLng.CREATOR.createFromParcel(source), LatLng.CREATOR.createFromParcel(source))
            override fun newArray(size: Int) = arrayOfNulls<LatLngBounds>(size)
        }
    }

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            // Plain min and max here mean that points on both sides of the 180th meridian give a
            // box that spans almost every longitude; the library's Builder widens the box in
            // whichever direction is shorter.
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
        }

        fun build(): LatLngBounds {
            check(!south.isInfinite()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}
