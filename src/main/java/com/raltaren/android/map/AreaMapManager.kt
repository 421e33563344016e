/*
 * Connects a ClusterManager to a GoogleMap. It installs an AreaClusterer that reads the visible
 * bounds from this object, and an AreaClusterRenderer. The bounds are cached and refreshed on
 * every camera idle before reclustering. Cluster clicks are passed on to clusterClickListener only
 * for AreaCluster instances; all clicks are reported as handled.
 */
package com.raltaren.android.map

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds

import com.google.maps.android.clustering.ClusterManager

import com.google.maps.android.clustering.Cluster

import app.map.AreaClusterListener
import app.map.AreaClusterManager

import logging.Logger

class AreaMapManager(context: Context, private val map: GoogleMap) : GoogleMap.OnCameraIdleListener, AreaClusterer.BoundsProvider,
        ClusterManager.OnClusterClickListener<AreaItem>, ClusterManager.OnClusterInfoWindowClickListener<AreaItem>,
        ClusterManager.OnClusterItemClickListener<AreaItem>, ClusterManager.OnClusterItemInfoWindowClickListener<AreaItem> {
    val clusterManager = AreaClusterManager(context, map)
    private val clusterRenderer = AreaClusterRenderer(context, map, clusterManager)
    private var visibleBounds: LatLngBounds

    var clusterClickListener: AreaClusterListener? = null

    init {
        // If the projection throws IllegalArgumentException during construction, the cached bounds
        // fall back to MapView's default bounds.
        visibleBounds = try {
            map.projection.visibleRegion.latLngBounds
        } catch (e: IllegalArgumentException) {
            Logger.error(e, "Error initializing area map manager")
            MapView.Companion.defaultBounds
        }
        clusterManager.setAlgorithm(AreaClusterer(this))
        clusterManager.setRenderer(clusterRenderer)
    }

    /**
     * Returning true marks the click as consumed.
     */
    override fun onClusterItemClick(item: AreaItem): Boolean = true

    override fun onClusterInfoWindowClick(cluster: Cluster<AreaItem>) {}

    override fun onClusterItemInfoWindowClick(item: AreaItem) {}

    override fun onClusterClick(cluster: Cluster<AreaItem>): Boolean {
        if (cluster is AreaCluster) {
            clusterClickListener?.onAreaClusterClicked(cluster)
        }
        // Returns true even when the cluster is not an AreaCluster and nothing is passed on.
        return true
    }

    override fun onCameraIdle() {
        // Refreshed before the cluster manager reclusters, so the AreaClusterer reads the current
        // region.
        visibleBounds = map.projection.visibleRegion.latLngBounds
        clusterManager.onCameraIdle()
        // This class registers itself as the click listener only here, and does so again on every
        // camera idle.
        clusterManager.setOnClusterClickListener(this)
        clusterManager.setOnClusterItemClickListener(this)
        clusterManager.setOnClusterInfoWindowClickListener(this)
        clusterManager.setOnClusterItemInfoWindowClickListener(this)
    }

    override fun getBounds(): LatLngBounds {
        return visibleBounds
    }
}
