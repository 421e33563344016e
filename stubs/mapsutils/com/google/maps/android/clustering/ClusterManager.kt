// Stand-in for android-maps-utils 0.5 written for this project (see geometry/Point.kt): keeps the
// map's clusters current. Each camera idle asks the algorithm for the clusters at the camera's zoom
// (on the calling thread) and hands them to the renderer; a marker click on a cluster or item
// marker goes to the cluster or item click listener. Without an algorithm there are no clusters.
// The stand-in map shows no info windows, so the info-window listeners are kept but never called.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.algo.Algorithm
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer

open class ClusterManager<T : ClusterItem>(context: Context, private val map: GoogleMap) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private var algorithm: Algorithm<T>? = null
    private var renderer: ClusterRenderer<T> = DefaultClusterRenderer(context, map, this)
    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var clusterItemClickListener: OnClusterItemClickListener<T>? = null
    private var clusterInfoWindowClickListener: OnClusterInfoWindowClickListener<T>? = null
    private var clusterItemInfoWindowClickListener: OnClusterItemInfoWindowClickListener<T>? = null

    fun setAlgorithm(algorithm: Algorithm<T>) {
        algorithm.addItems(this.algorithm?.getItems().orEmpty())
        this.algorithm = algorithm
    }

    fun setRenderer(renderer: ClusterRenderer<T>) {
        this.renderer.onRemove()
        this.renderer = renderer
        renderer.onAdd()
    }

    override fun onCameraIdle() {
        renderer.onClustersChanged(algorithm?.getClusters(map.cameraPosition.zoom.toDouble()).orEmpty())
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        val renderer = renderer as? DefaultClusterRenderer<T> ?: return false
        renderer.getCluster(marker)?.let { return clusterClickListener?.onClusterClick(it) ?: false }
        renderer.getClusterItem(marker)?.let { return clusterItemClickListener?.onClusterItemClick(it) ?: false }
        return false
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) {
        clusterClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) {
        clusterItemClickListener = listener
    }

    fun setOnClusterInfoWindowClickListener(listener: OnClusterInfoWindowClickListener<T>?) {
        clusterInfoWindowClickListener = listener
    }

    fun setOnClusterItemInfoWindowClickListener(listener: OnClusterItemInfoWindowClickListener<T>?) {
        clusterItemInfoWindowClickListener = listener
    }

    fun interface OnClusterClickListener<T : ClusterItem> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    fun interface OnClusterItemClickListener<T : ClusterItem> {
        fun onClusterItemClick(item: T): Boolean
    }

    fun interface OnClusterInfoWindowClickListener<T : ClusterItem> {
        fun onClusterInfoWindowClick(cluster: Cluster<T>)
    }

    fun interface OnClusterItemInfoWindowClickListener<T : ClusterItem> {
        fun onClusterItemInfoWindowClick(item: T)
    }
}
