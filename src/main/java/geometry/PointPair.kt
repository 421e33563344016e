/*
 * Pairs two points as the ordered endpoints of one segment.
 */
package geometry

data class PointPair(
    val p1: Point,
    val p2: Point
)
