/*
 * Lets the adapter find row holders whose MapView lifecycle it drives.
 */
package app.map3

import com.raltaren.android.map.MapView

interface MapHolder {
    val map: MapView
}
