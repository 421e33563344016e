/*
 * Refreshes map labels for the trails the point store finds inside a fixed bounding box, logging
 * any failure as a warning instead of throwing it.
 */
package app.map2

import app.map.MapLabelManager
import app.map.TrailPointStore
import app.geo.BoundingBox
import logging.Logger
class TrailLabelUpdater(
    private val boundingBox: BoundingBox,
    private val polylineMap: MutableMap<Int, TrailPolyline>,
    private val mapLabelManager: MapLabelManager,
    private val pointStore: TrailPointStore
) : Runnable {

    override fun run() {
        try {
            val trailIds = pointStore.findIdsInBox(boundingBox).toList()
            val renderHandler = PolylineRenderHandler(polylineMap)
            renderHandler.enqueueLabelRequest(LabelTrailsRequest(trailIds, mapLabelManager))
            // The wait is inside the try, so an exception raised while waiting is also caught and
            // logged.
            renderHandler.waitUntilIdle()
        } catch (e: Exception) {
            Logger.warn(e, "Error updating trail labels")
        }
    }
}
