/*
 * Returns the Euclidean distance between two points.
 */
package geometry

import kotlin.math.pow
import kotlin.math.sqrt

fun Point.distance(to: Point): Double {
    return sqrt((to.x - x).pow(2) + (to.y - y).pow(2))
}
