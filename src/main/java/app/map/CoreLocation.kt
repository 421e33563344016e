package app.map

import net.daldetra.aputils.utils.Location

/**
 * A plain x/y location in CoordinateConverter units.
 */
data class CoreLocation(override val x: Int, override val y: Int) : Location
