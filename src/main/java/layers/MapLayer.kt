package layers

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * One layer of map content; the map view forwards its camera, tap and marker events to it.
 */
abstract class MapLayer(protected val context: Context, protected val map: GoogleMap) {
    abstract fun onCameraIdle()
    abstract fun onMapClick(position: LatLng)
    abstract fun onMarkerClick(marker: Marker): Boolean
}
