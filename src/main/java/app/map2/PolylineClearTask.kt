/*
 * Queues removal of every polyline in the shared map on a new PolylineRenderHandler, then blocks
 * until that handler's queues drain.
 */
package app.map2

class PolylineClearTask(owner: PolylineOwner?, private val polylines: MutableMap<Int, TrailPolyline>) : Runnable {
    override fun run() {
        val hideHandler = PolylineRenderHandler(polylines).apply {
            polylines.values.toList().forEach {
                removePolyline(it)
            }
        }
        hideHandler.waitUntilIdle()
    }

}
