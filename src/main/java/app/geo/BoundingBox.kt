package app.geo

/**
 * A box in the projected x/y units of [CoordinateConverter]; y grows northward, so top is the
 * largest y and bottom the smallest.
 */
interface BoundingBox {
    fun top(): Int
    fun left(): Int
    fun bottom(): Int
    fun right(): Int
}
