// Stand-in for Google Play services maps written for this project: a latitude/longitude rectangle.
// A box whose western edge lies east of its eastern edge crosses the 180th meridian.
package com.google.android.gms.maps.model

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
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

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
        }

        fun build(): LatLngBounds {
            check(!south.isInfinite()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }
}
