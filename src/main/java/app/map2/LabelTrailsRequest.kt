/*
 * Carries trail ids to the label manager that PolylineRenderHandler asks to update them.
 */
package app.map2

import app.map.MapLabelManager

data class LabelTrailsRequest(val ids: List<Int>, val labelManager: MapLabelManager)
