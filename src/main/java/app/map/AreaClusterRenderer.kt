package app.map

import android.content.Context
import app.clustering.ClusterRenderer
import com.google.android.gms.maps.GoogleMap
import com.raltaren.android.map.AreaItem

/**
 * Renders AreaItem markers through ClusterRenderer with no overrides of its own.
 */
class AreaClusterRenderer(context: Context, map: GoogleMap) :
    ClusterRenderer<AreaItem>(context, map)
