package geometry

object PathResampler {
    /**
     * Points spaced evenly along the path, spacing apart measured along it, starting at the first
     * point; the last point is always kept. Fewer than two points, or a spacing that is not
     * positive, give the points unchanged.
     */
    fun resample(points: List<Point>, spacing: Double): List<Point> {
        if (points.size < 2 || spacing <= 0) return points
        val result = mutableListOf(points.first())
        var needed = spacing
        var last = points.first()
        var i = 1
        while (i < points.size) {
            val next = points[i]
            val segmentLength = last.distance(next)
            if (segmentLength >= needed) {
                last = PathMath.lerp(last, next, needed / segmentLength)
                result.add(last)
                needed = spacing
            } else {
                needed -= segmentLength
                last = next
                i++
            }
        }
        if (result.last() != points.last()) result.add(points.last())
        return result
    }
}
