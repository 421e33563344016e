/*
 * Holds a rendered label bitmap with the map bounds it should cover.
 */
package app.map2

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLngBounds

data class MapLabel(val bitmap: Bitmap, val bounds: LatLngBounds)
