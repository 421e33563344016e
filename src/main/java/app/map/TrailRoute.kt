/*
 * Keeps a trail's shortened title, its path projected through MapLabelManager's shared projection,
 * and the overlays drawn for it, which clearMarkers removes.
 */
package app.map

import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import geometry.Point

class TrailRoute(private val trailId: Int,
                 name: String,
                 points: List<LatLng>)
{
    val title: String = ellipsize(name, 25)
    val path: List<Point> = points.map {
        val p = MapLabelManager.projection.toPoint(it)
        p.toPoint()
    }
    val markers = mutableListOf<GroundOverlay>()

    companion object {
        // Keeps the first max - 3 characters and appends ellipsis, so a 30-character name with max
        // 25 becomes 22 characters plus "...".
        fun ellipsize(value: String, max: Int, ellipsis: String = "..."): String {
            return if (value.length <= max) value
            else value.substring(0, max - 3) + ellipsis
        }
    }

    @Synchronized
    fun clearMarkers() {
        markers.forEach { m ->
            m.remove()
        }
        markers.clear()
    }

}
