package app.map

import android.content.Context
import com.google.maps.android.clustering.ClusterManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.raltaren.android.map.AreaItem

/**
 * Clusters AreaItem markers through ClusterManager with no overrides of its own; a map tap needs
 * nothing from it.
 */
class AreaClusterManager(context: Context, map: GoogleMap) :
    ClusterManager<AreaItem>(context, map) {

    fun onMapClick(latLng: LatLng) {}
}
