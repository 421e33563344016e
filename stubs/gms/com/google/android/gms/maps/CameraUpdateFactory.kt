// Stand-in for Google Play services maps written for this project: camera moves. A CameraUpdate
// works out the new camera from the map it is applied to. Zoom is kept within 2..21 as on the real
// map; newLatLngBounds picks the largest zoom at which the bounds fit the given (or the map's
// padded) size less the padding.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.min

class CameraUpdate internal constructor(internal val cameraFor: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {
    internal const val MIN_ZOOM = 2f
    internal const val MAX_ZOOM = 21f

    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { map ->
        val camera = map.cameraPosition
        CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing)
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate { map ->
        val camera = map.cameraPosition
        CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM), camera.tilt, camera.bearing)
    }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        fit(bounds, map.paddedWidth(), map.paddedHeight(), padding, map.density())
    }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate = CameraUpdate { map ->
        fit(bounds, width, height, padding, map.density())
    }

    private fun fit(bounds: LatLngBounds, width: Int, height: Int, padding: Int, density: Float): CameraPosition {
        val west = mercatorX(bounds.southwest.longitude)
        var spanX = mercatorX(bounds.northeast.longitude) - west
        if (spanX < 0) spanX += 1.0
        val south = mercatorY(bounds.southwest.latitude)
        val north = mercatorY(bounds.northeast.latitude)
        val spanY = south - north
        val target = mercatorLatLng(west + spanX / 2, (south + north) / 2)
        val fitWidth = (width - 2 * padding).coerceAtLeast(1) / (256.0 * density * spanX)
        val fitHeight = (height - 2 * padding).coerceAtLeast(1) / (256.0 * density * spanY)
        val zoom = ln(min(fitWidth, fitHeight)) / ln(2.0)
        return CameraPosition(target, zoom.toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM), 0f, 0f)
    }
}
