/*
 * Map layer that chooses how trails are shown from the camera zoom: nothing, clusters or
 * polylines. Loading, clearing and labelling run as tasks on a single background thread. The tasks
 * share trailsById, selectedIds, selectedTrails, the point store and the label manager with the
 * UI-thread methods, which is why those collections are synchronized wrappers. A map tap finds the
 * nearest stored trail point and selects that trail, and the selection is reported to the
 * listener.
 */
package com.raltaren.android.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import java.util.Collections
import java.util.concurrent.Executors
import layers.MapLayer
import app.map.MapLabelManager
import app.map.TrailPointStore
import app.map.TrailSelectionListener
import app.map.pixelSize
import app.map.toBoundingBox
import app.map2.PolylineClearTask
import app.map2.TrailLabelUpdater
import app.map2.TrailModeProvider
import app.map2.TrailPolyline
import app.map2.TrailPolylineLoader
import app.map2.TrailQueryTask

class TrailMapManager(context: Context, map: GoogleMap) : MapLayer(context, map), TrailModeProvider {

    enum class DisplayMode { None, Clusters, Lines }

    /**
     * A trail in selectedTrails equal to this one is not cleared by clearSelection, and refresh
     * re-adds its points to the point store.
     */
    private var selectedTrail: TrailPolyline? = null
    override var mode: DisplayMode = DisplayMode.None
        private set
    private val trailsById = Collections.synchronizedMap(mutableMapOf<Int, TrailPolyline>())
    /**
     * A single thread runs tasks one at a time, in the order they were submitted. So a clear
     * submitted by refresh runs before any query or label task queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val selectedTrails = Collections.synchronizedList(mutableListOf<TrailPolyline>())
    private val pointStore = TrailPointStore()
    private val labelManager = MapLabelManager(context, map)

    /**
     * Synchronized on the manager, the same lock as selectTrails and onCameraIdle, so a selection
     * change cannot interleave with a camera update.
     */
    @Synchronized fun clearSelection() {
        selectedTrails.filter { it != selectedTrail }.forEach(TrailPolyline::clear)
        selectedTrails.clear()
        selectedIds.clear()
    }

    /**
     * Can hold more entries than selectedTrails when some ids have no loaded polyline yet;
     * onCameraIdle uses that size mismatch to decide on loading.
     */
    private val selectedIds = Collections.synchronizedList(mutableListOf<Int>())

    /**
     * The polyline clear is queued behind earlier tasks, while points and labels are cleared at
     * once on the calling thread.
     */
    fun refresh() {
        executor.submit(PolylineClearTask(null, trailsById))
        pointStore.clearPoints()
        labelManager.clearTrails()
        if (selectedTrail != null ){
            pointStore.addPoints(selectedTrail!!.trailId, selectedTrail!!.trailPoints)
        }
    }

    /**
     * The new selection replaces the old one. Ids with no loaded polyline are still kept in
     * selectedIds so a later camera idle can load them. An empty list just clears the selection,
     * and the listener is still notified.
     */
    @Synchronized fun selectTrails(ids: List<Int>) {
        clearSelection()
        ids.forEach { key ->
            val trail = trailsById[key]
            if (trail != null) {
                // Only trails that are already loaded can be highlighted now.
                trail.showHighlight()
                selectedTrails.add(trail)
                selectedIds.add(key)
            } else {
                selectedIds.add(key)
            }
        }

        // The listener receives the requested ids, including ones that have not loaded yet.
        listener?.apply {
            trailsSelected(ids)
        }
    }

    private var listener: TrailSelectionListener? = null

    fun setSelectionListener(listener: TrailSelectionListener?) {
        this.listener = listener
    }

    /**
     * For example, zoom 12 gives Lines and queues a query task and then a label update. Zoom 8.5
     * after Lines refreshes once and then only updates selected trails. Zoom 5 refreshes on every
     * idle.
     */
    @Synchronized override fun onCameraIdle() {
        val camera: CameraPosition = map.cameraPosition
        val nextMode = modeForZoom(camera.zoom)

        // Only the transition into Clusters clears the drawn lines; staying in Clusters does not.
        if (nextMode == DisplayMode.Clusters && mode != DisplayMode.Clusters) {
            refresh()
        }

        if (nextMode == DisplayMode.None) {
            refresh()
            mode = nextMode
        }
        else {
            val bounds: LatLngBounds = map.projection.visibleRegion.latLngBounds
            var queryLoadsSelection = false

            if (nextMode == DisplayMode.Clusters) {
            }
            else if (nextMode == DisplayMode.Lines) {
                val task = TrailQueryTask(context, map, bounds, trailsById, selectedIds, selectedTrails, pointStore, labelManager, this)
                executor.submit(task)
                // In Lines mode the query task is handed selectedIds and selectedTrails, so the
                // separate loader below is skipped.
                queryLoadsSelection = true
            }

            // Iterates a copy, so the loop does not walk the shared list directly. Each selected
            // polyline is given the new camera.
            selectedTrails.toList().forEach { trail ->
                trail.onCameraChange(map, camera)
            }

            // With selectedIds [3, 7] but only one loaded polyline, Clusters mode queues the
            // loader. In Lines mode the query task covers it instead.
            if (selectedIds.size > 0 && selectedTrails.size != selectedIds.size && !queryLoadsSelection) {
                val task = TrailPolylineLoader(context, map, selectedIds, selectedIds, pointStore, labelManager, trailsById, selectedTrails)
                executor.submit(task)
            }

            // Queued after the query task, so on the single thread it runs after the query has
            // finished.
            if (nextMode == DisplayMode.Lines) {
                val box = bounds.toBoundingBox()
                executor.submit(TrailLabelUpdater(box, trailsById, labelManager, pointStore))
            }

            mode = nextMode
        }
    }

    override fun onMapClick(position: LatLng) {
        // The radius is 30 times map.pixelSize(), truncated to Int for the nearest-point search.
        val tapRadius = map.pixelSize() * 30
        val ids: MutableList<Int> = mutableListOf<Int>()
        val nearestId: Int? = pointStore.findNearestId(position, tapRadius.toInt())
        if (nearestId != null) {
            ids.add(nearestId)
        }
        // With no trail in range, the empty list clears the selection and still notifies the
        // listener.
        selectTrails(ids)
    }

    /**
     * Any marker tap clears the selection and consumes the event.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        clearSelection()
        return true
    }

    companion object {
        /**
         * Boundaries: zoom below 7 gives None, 7 to just under 10 gives Clusters, and 10 or more
         * gives Lines. For example, 9.99 is Clusters and 10 is Lines.
         */
        fun modeForZoom(zoom: Float): DisplayMode {
            return when {
                zoom < 7f -> DisplayMode.None
                zoom < 10f -> DisplayMode.Clusters
                else -> DisplayMode.Lines
            }
        }
    }
}
