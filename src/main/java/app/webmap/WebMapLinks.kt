package app.webmap

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.raltaren.android.map.MapView
import units.ActivityType

/**
 * Links from the map to the web map's discover page.
 */
object WebMapLinks {
    private const val DISCOVER_URL = "https://webmap.example/backcountry/map/discover"

    /**
     * The web map covers the region the map frames by default.
     */
    fun isSupportedLocation(location: LatLng): Boolean = MapView.defaultBounds.contains(location)

    /**
     * The discover page at the camera's target and zoom, for the activity's site; more query
     * parameters may follow with '&'.
     */
    fun buildMapUrl(camera: CameraPosition, activityType: ActivityType): String =
        "$DISCOVER_URL?lat=${camera.target.latitude}&lng=${camera.target.longitude}" +
            "&zoom=${camera.zoom}&site=${activityType.getDomain()}"
}
