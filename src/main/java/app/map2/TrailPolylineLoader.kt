/*
 * Loads trails by a given list of ids from the main Realm and creates a TrailPolyline for each one
 * not already in the shared polyline map, handing it to a render handler. Trails listed in
 * highlightedIds are added to the shared highlighted list, whether they are new or already mapped.
 * After the loop, the thinned points of the new polylines go into the point store. The Realm is
 * closed in finally on every path.
 */
package app.map2

import android.content.Context
import app.map.MapLabelManager
import app.map.TrailPointStore
import com.google.android.gms.maps.GoogleMap
import com.raltaren.android.AppServices
import com.raltaren.android.model.Trail
import logging.Logger
import app.core.RealmProvider

class TrailPolylineLoader(
    private val context: Context,
    private val map: GoogleMap,
    private val ids: List<Int>,
    private val highlightedIds: List<Int>,
    private val pointStore: TrailPointStore,
    private val mapLabelManager: MapLabelManager,
    private val polylineMap: MutableMap<Int, TrailPolyline>,
    private val highlighted: MutableList<TrailPolyline>
) : Runnable {

    override fun run() {
        val realm = RealmProvider.openMainRealm(AppServices)
        try {
            val trailResults = realm
                .where(Trail::class.java).`in`("id", ids.toTypedArray())
                .findAll()

            val renderHandler = PolylineRenderHandler(polylineMap)
            val newPolylines = mutableListOf<TrailPolyline>()

            for (trail in trailResults) {
                val isHighlighted = highlightedIds.contains(trail.id)
                // This class never inserts into polylineMap itself. A trail already present is
                // reused, and only its highlighted flag is set.
                if (!polylineMap.containsKey(trail.id)) {
                    val polyline = TrailPolyline(context, map, trail, mapLabelManager, isHighlighted)

                    if (isHighlighted) {
                        highlighted.add(polyline)
                    }

                    renderHandler.addPolyline(polyline)
                    newPolylines.add(polyline)
                } else if (isHighlighted) {
                    polylineMap[trail.id]?.let {
                        it.highlighted = true
                        highlighted.add(it)
                    }
                }
            }

            for (polyline in newPolylines) {
                pointStore.addPoints(polyline.trailId, polyline.trailPoints)
            }

            renderHandler.waitUntilIdle()
        } catch (e: Exception) {
            Logger.error(e, "Error querying trails")
        } finally {
            realm.close()
        }
    }

}
