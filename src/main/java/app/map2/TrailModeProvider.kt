/*
 * Supplies the current trail display mode, which TrailQueryTask compares against Lines.
 */
package app.map2

import com.raltaren.android.map.TrailMapManager

interface TrailModeProvider {
    val mode: TrailMapManager.DisplayMode
}
