// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): puts one
// marker on the map for each cluster that shouldRenderAsCluster accepts (by default: more than
// four items), made from MarkerOptions at the cluster's position that onBeforeClusterRendered fills
// in (by default a round icon with the item count), and one default marker for each item of the
// other clusters. New clusters replace all the markers of the previous ones.
package com.google.maps.android.clustering.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(
    private val context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<T>
) : ClusterRenderer<T> {
    private val markerClusters = HashMap<Marker, Cluster<T>>()
    private val markerItems = HashMap<Marker, T>()

    protected open fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean = cluster.getSize() > 4

    protected open fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        val density = context.resources.displayMetrics.density
        val size = (40 * density).toInt()
        val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x03, 0x99, 0xcc) }
        val canvas = Canvas(icon)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = 14 * density
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(cluster.getSize().toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
        markerOptions.anchor(0.5f, 0.5f)
    }

    override fun onClustersChanged(clusters: Set<Cluster<T>>) {
        onRemove()
        for (cluster in clusters) {
            if (shouldRenderAsCluster(cluster)) {
                val options = MarkerOptions().position(cluster.getPosition())
                onBeforeClusterRendered(cluster, options)
                markerClusters[map.addMarker(options)] = cluster
            } else {
                cluster.getItems().forEach { markerItems[map.addMarker(MarkerOptions().position(it.getPosition()))] = it }
            }
        }
    }

    override fun onAdd() {}

    override fun onRemove() {
        (markerClusters.keys + markerItems.keys).forEach { it.remove() }
        markerClusters.clear()
        markerItems.clear()
    }

    fun getCluster(marker: Marker): Cluster<T>? = markerClusters[marker]

    fun getClusterItem(marker: Marker): T? = markerItems[marker]
}
