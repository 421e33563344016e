/*
 * Builds an outline parallel to a polyline at a signed distance, and clips self-crossing loops
 * from point lists. toSegments turns each pair of neighbouring points into a Segment holding the
 * original endpoints and a copy shifted sideways. buildOutline walks neighbouring segment pairs
 * and has joinSegments fill each corner through lineIntersection or roundJoin. offsetPolyline
 * chains both with straight joins, while simplify works separately through segmentIntersection.
 */
package geometry

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object PathOffset {
    data class LineParams(val a: Double? = null, val b: Double? = null, val x: Double? = null)
    
    /**
     * Intersects the infinite lines through each pair; null when a pair is one repeated point,
     * when both lines are vertical, or when their slopes are equal.
     */
    fun lineIntersection(l1a: Point, l1b: Point, l2a: Point, l2b: Point): Point? {
        val line1 = lineParams(l1a, l1b)
        val line2 = lineParams(l2a, l2b)
        
        if (line1 == null || line2 == null) return null
        
        when {
            line1.x != null -> {
                return if (line2.a != null && line2.b != null) {
                    Point(line1.x, line1.x * line2.a + line2.b)
                } else null
            }
            line2.x != null -> {
                return Point(line2.x, line2.x * line1.a!! + line1.b!!)
            }
            else -> {
                // Parallel lines
                if (line1.a == line2.a) return null
                
                // Solves a1·x + b1 = a2·x + b2; for y = x and y = −x + 2 this gives x = (2 − 0) /
                // (1 − (−1)) = 1, y = 1.
                val x = (line2.b!! - line1.b!!) / (line1.a!! - line2.a!!)
                val y = line1.a * x + line1.b
                return Point(x, y)
            }
        }
    }
    
    /**
     * Intersects the closed segments p0–p1 and p2–p3: numer2/denom is the position along the first
     * and numer3/denom along the second, and both must lie in 0..1 once denom is made
     * non-negative; a zero denom gives null. For (0,0)–(2,2) and (0,2)–(2,0), denom −8 and numer2
     * −4 flip to 8 and 4, so t1 = 0.5 and the result is (1,1).
     */
    fun segmentIntersection(p0: Point, p1: Point, p2: Point, p3: Point): Point? {
        val s1 = p1.x - p0.x
        val s2 = p1.y - p0.y
        val s3 = p3.x - p2.x
        val s4 = p3.y - p2.y
        
        var numer2 = s3 * (p0.y - p2.y) - s4 * (p0.x - p2.x)
        var numer3 = s1 * (p0.y - p2.y) - s2 * (p0.x - p2.x)
        
        var denom = s4 * s1 - s3 * s2
        
        if (denom < 0) {
            numer2 = -numer2
            numer3 = -numer3
            denom = -denom
        }
        
        return if (numer2 >= 0 && numer2 <= denom && numer3 >= 0 && numer3 <= denom && denom != 0.0) {
            val t1 = numer2 / denom
            Point(p0.x + t1 * s1, p0.y + t1 * s2)
        } else null
    }
    
    fun lineParams(pt1: Point, pt2: Point): LineParams? {
        return when {
            pt1.x != pt2.x -> {
                val m = (pt2.y - pt1.y) / (pt2.x - pt1.x)
                val b = pt1.y - (pt1.x * m)
                LineParams(m, b)
            }
            pt1.y != pt2.y -> LineParams(x = pt1.x)
            else -> null
        }
    }
    
    fun offsetPoint(pt: Point, distance: Double, angle: Double): Point {
        return Point(
            pt.x + (cos(angle) * distance),
            pt.y + (sin(angle) * distance)
        )
    }
    
    /**
     * Fills a corner with an arc of radius distance around the shared original vertex. Equal
     * angles give only the end of s1's offset. When the sweep would exceed π, the two offset
     * lines' intersection is returned instead, which may be null.
     */
    fun roundJoin(s1: Segment, s2: Segment, distance: Double): List<Point?> {
        if (s1.angle == s2.angle) return listOf(s1.offset.p2)
        
        val original = s1.original.p2
        val points = mutableListOf<Point>()
        val startAngle: Double
        val endAngle: Double
        
        if (distance < 0) {
            startAngle = s1.offsetAngle
            endAngle = s2.offsetAngle
        } else {
            startAngle = s2.offsetAngle
            endAngle = s1.offsetAngle
        }
        
        // Wraps the end so it is not below the start: start 3.0 and end −3.0 become 3.0 and about
        // 3.28, a sweep of about 0.28.
        val adjustedEnd = if (endAngle < startAngle) endAngle + (2 * PI) else endAngle
        
        if (adjustedEnd > (PI + startAngle)) {
            return listOf(lineIntersection(
                s1.offset.p1, s1.offset.p2,
                s2.offset.p1, s2.offset.p2
            ))
        }
        
        // The step shrinks as the radius grows: distance 16 gives 0.5 radian, and distance −4
        // gives 2 after absoluteValue.
        val step = 8 / distance
        var angle = startAngle
        
        while (angle < adjustedEnd) {
            points.add(offsetPoint(original, distance, angle))
            angle += step.absoluteValue
        }
        
        points.add(offsetPoint(original, distance, adjustedEnd))
        // For positive distance the arc ran from s2's offset angle to s1's, so reversing puts the
        // points in s1-to-s2 order.
        if (distance > 0) points.reverse()
        return points
    }
    
    /**
     * "cut" adds the points where each offset line meets the other segment's original line,
     * "straight" keeps both offset endpoints, "round" uses roundJoin, and any other string takes
     * the two offset lines' intersection; nulls from parallel or degenerate lines are dropped.
     */
    fun joinSegments(s1: Segment, s2: Segment, distance: Double, joinStyle: String): List<Point> {
        return when (joinStyle) {
            "cut" -> listOf(
                lineIntersection(
                    s1.offset.p1, s1.offset.p2,
                    s2.original.p1, s2.original.p2
                ),
                lineIntersection(
                    s1.original.p1, s1.original.p2,
                    s2.offset.p1, s2.offset.p2
                )
            )
            "round" -> roundJoin(s1, s2, distance)
            "straight" -> listOf(s1.offset.p2, s2.offset.p1)
            else -> listOf(
                lineIntersection(
                    s1.offset.p1, s1.offset.p2,
                    s2.offset.p1, s2.offset.p2
                )
            )
        }.filterNotNull()
    }
    
    /**
     * One segment yields just its two offset endpoints, and an empty list yields an empty outline.
     */
    fun buildOutline(segments: List<Segment>, distance: Double, joinStyle: String): List<Point> {
        val result = mutableListOf<Point>()
        
        if (segments.isEmpty()) return result
        
        var seg0 = segments[0]
        result.add(seg0.offset.p1)
        
        for (i in 1 until segments.size) {
            val seg = segments[i]
            result.addAll(joinSegments(seg0, seg, distance, joinStyle))
            seg0 = seg
        }
        
        result.add(seg0.offset.p2)
        return result
    }
    
    fun toSegments(points: List<Point>, distance: Double): List<Segment> {
        if (points.size < 2) return emptyList()
        
        val segments = mutableListOf<Segment>()
        
        for (i in 1 until points.size) {
            val p0 = points[i - 1]
            val p1 = points[i]
            // angle points from p1 back to p0, and offsetAngle turns it by −90°: p0 = (0,0), p1 =
            // (1,0) gives angle π and offsetAngle π/2, so a positive distance shifts toward +y.
            val angle = atan2(p0.y - p1.y, p0.x - p1.x)
            val offsetAngle = angle - (PI / 2)
            val original = PointPair(p0, p1)
            val pt0 = offsetPoint(p0, distance, offsetAngle)
            val pt1 = offsetPoint(p1, distance, offsetAngle)
            
            segments.add(Segment(angle, offsetAngle, distance, original, PointPair(pt0, pt1)))
        }
        
        return segments
    }
    
    fun offsetPolyline(points: List<Point>, distance: Double): List<Point> {
        val segments = toSegments(points, distance)
        return buildOutline(segments, distance, "straight")
    }
    
    /**
     * From each point, tests the segment toward the next point against up to 10 later segments,
     * starting past the adjacent one; on a crossing it continues from the crossing point at that
     * later segment, dropping the loop in between. Lists under 4 points come back as given;
     * otherwise the result starts with the first point and ends with the last.
     */
    fun simplify(points: List<Point>): List<Point> {
        if (points.size < 4) return points
        
        val result = mutableListOf<Point>()
        var current = points.first()
        var i = 1
        
        while (i < points.size) {
            val nextPoint = points[i]
            result.add(current)
            
            var found = false
            var j = i + 2
            var iter = 0
            
            while (j < points.size && iter < 10) {
                val intersection = segmentIntersection(
                    current, nextPoint,
                    points[j - 1], points[j]
                )
                
                if (intersection != null) {
                    found = true
                    i = j
                    current = intersection
                    break
                }
                
                j++
                iter++
            }
            
            if (!found) {
                current = nextPoint
                i++
            }
        }
        
        result.add(points.last())
        return result
    }
}
