/*
 * Draws every area cluster as one marker. The marker's bitmap shows the anchor area's title, its
 * route count and an optional ring, and is centred on the cluster position. DefaultClusterRenderer
 * calls the override here for each cluster it places on the map.
 */
package com.raltaren.android.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import logging.Logger

class AreaClusterRenderer(context: Context, map: GoogleMap, manager: ClusterManager<AreaItem>) : DefaultClusterRenderer<AreaItem>(
        context,
        map,
        manager
) {

    private val iconFactory = ClusterIconFactory()

    /**
     * Returning true for every cluster means even a single-item cluster goes through
     * onBeforeClusterRendered and gets the custom icon.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<AreaItem>): Boolean {
        return true
    }

    /**
     * Groups the three values that decide how the icon looks: label, ring flag and the number
     * shown.
     */
    data class IconKey(val name: String, val rings: Boolean, val count: Int)

    override fun onBeforeClusterRendered(cluster: Cluster<AreaItem>, markerOptions: MarkerOptions) {

        /**
         * Clusters that are not AreaCluster keep the default marker options.
         */
        if (cluster is AreaCluster) {
            // Rings are drawn for merged clusters, when only level 0 shows, or for leaf areas. The count shown
            // is the anchor's route count, not the member count.
            val key = IconKey(cluster.anchorItem.getTitle(), cluster.getMemberCount() > 1 || cluster.deepestLevel == 0 || cluster.anchorItem.numSubAreas == 0, cluster.anchorItem.numRoutes)
            val icon = iconFactory.createIcon(key.count, key.name, key.rings, ClusterIconFactory.IconColor.Blue)
            try {
                val descriptor = BitmapDescriptorFactory.fromBitmap(icon)
                markerOptions.icon(descriptor)
                markerOptions.anchor(0.5f, 0.5f)
                // The bitmap is recycled once the descriptor has been made from it.
                icon.recycle()
            }
            catch (e: Exception) {
                // On failure the error is logged and the marker keeps whatever options were
                // already set.
                Logger.error(e, "Error setting mark icon")
            }
        }
    }
}
