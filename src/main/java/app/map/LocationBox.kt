/*
 * Builds a square box reaching padding units out from one location on every side, served through
 * BoundingBox.
 */
package app.map

import app.geo.BoundingBox
import net.daldetra.aputils.utils.Location

class LocationBox(location: Location, padding: Int) : BoundingBox {

    /**
     * For y 100 and padding 5, top is 105 and bottom is 95.
     */
    private val top = location.y + padding
    private val bottom = location.y - padding
    private val left = location.x - padding
    private val right = location.x + padding

    override fun top(): Int = top
    override fun left(): Int = left
    override fun right(): Int = right
    override fun bottom(): Int = bottom
}
