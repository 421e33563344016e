/*
 * Describes one path segment: angle, offset angle, distance and both endpoint pairs.
 */
package geometry

data class Segment(
    val angle: Double,
    val offsetAngle: Double,
    val distance: Double,
    val original: PointPair,
    val offset: PointPair
)
