/*
 * Finds the trails whose stored tile extent overlaps the visible bounds, creates polylines for
 * those not yet mapped and marks highlighted ones, as the id-based loader does. It then stores the
 * new points and waits on the render handler. In any mode other than Lines, it hands every mapped
 * polyline to removePolylines and waits again. Exceptions are logged, and the Realm is closed in
 * finally.
 */
package app.map2

import android.content.Context
import app.map.MapLabelManager
import app.map.TrailPointStore
import app.map.southWestTileX
import app.map.northEastTileX
import app.map.southWestTileY
import app.map.northEastTileY
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.raltaren.android.AppServices
import com.raltaren.android.map.TrailMapManager
import com.raltaren.android.model.Trail
import app.core.RealmProvider
import logging.Logger
import io.realm.Realm
import io.realm.RealmResults

class TrailQueryTask(
    private val context: Context,
    private val map: GoogleMap,
    private val bounds: LatLngBounds,
    private val polylineMap: MutableMap<Int, TrailPolyline>,
    private val highlightedIds: List<Int>,
    private val highlighted: MutableList<TrailPolyline>,
    private val pointStore: TrailPointStore,
    private val mapLabelManager: MapLabelManager,
    private val modeProvider: TrailModeProvider
) : Runnable {

    /**
     * Overlap test on tile ranges. If the bounds cover x tiles 10 to 12, a trail with l 8 and r 11
     * matches because 11 >= 10 and 8 <= 12, while a trail with r 9 fails. t and b are checked
     * against the y tiles in the same way.
     */
    fun queryTrails(realm: Realm, bounds: LatLngBounds): RealmResults<Trail> {
        return realm.where(Trail::class.java).beginGroup()
            .greaterThanOrEqualTo("r", bounds.southWestTileX())
            .lessThanOrEqualTo("l", bounds.northEastTileX())
            .greaterThanOrEqualTo("t", bounds.southWestTileY())
            .lessThanOrEqualTo("b", bounds.northEastTileY())
            .endGroup()
            .findAll()
    }

    override fun run() {
        val realm = RealmProvider.openMainRealm(AppServices)
        try {
            val trailResults = queryTrails(realm, bounds)
            val renderHandler = PolylineRenderHandler(polylineMap)
            val newPolylines = mutableListOf<TrailPolyline>()

            for (trail in trailResults) {
                val isHighlighted = highlightedIds.contains(trail.id)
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

            // polylineMap.values includes the lines this run just added, so outside Lines mode
            // they are passed to removePolylines too.
            if (modeProvider.mode != TrailMapManager.DisplayMode.Lines) {
                renderHandler.removePolylines(polylineMap.values)
            }

            renderHandler.waitUntilIdle()
        } catch (e: Exception) {
            Logger.error(e, "Error querying trails")
        } finally {
            realm.close()
        }
    }
}
