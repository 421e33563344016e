/*
 * Plane-geometry helpers on Point: the angle at a vertex, interpolation between two points, and
 * the length of a polyline.
 */
package geometry

import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

object PathMath {
    fun angleBetween(p0: Point, p1: Point, p2: Point): Double {
        val l2 = (p1.x - p0.x).pow(2) + (p1.y - p0.y).pow(2)
        val l0 = (p1.x - p2.x).pow(2) + (p1.y - p2.y).pow(2)
        val l1 = (p2.x - p0.x).pow(2) + (p2.y - p0.y).pow(2)
        // Law of cosines: l2 and l0 are the squared sides meeting at p1, so acos(r) is the angle
        // at p1.
        var r = (l2 + l0 - l1) / sqrt(4 * l2 * l0)
        // Rounding can push r slightly past −1 or 1, which acos would turn into NaN.
        r = r.coerceIn(-1.0, 1.0)
        return acos(r)
    }
    
    fun lerp(a: Point, b: Point, r: Double): Point {
        val inverse = 1 - r
        return Point(
            a.x * inverse + b.x * r,
            a.y * inverse + b.y * r
        )
    }
    
    fun pathLength(points: List<Point>): Double {
        // n is the segment count; an empty list gives n = -1, an empty range and a sum of 0.0.
        val n = points.count() - 1
        return when (n) {
            0 -> 0.0
            1 -> points[0].distance(points[1])
            else -> (0..n-1).sumOf { points[it].distance(points[it + 1]) }
        }
    }
}
