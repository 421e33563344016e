package geometry

import kotlin.math.pow

data class Point(val x: Double, val y: Double) {
    companion object PointCompanion {
        /**
         * Example: zoom 0 divides by 256, so 256 px gives 2.0.
         */
        fun pixelsToDistance(d: Int, zoom: Float) = d.toDouble() * 2 / 2.0.pow(zoom + 8.0)
        
        /**
         * Inverse of pixelsToDistance; toInt truncates towards zero.
         */
        fun distanceToPixels(d: Double, zoom: Float) = (d * 2.0.pow(zoom + 8.0) / 2).toInt()
    }
    
    fun pixelDistanceTo(to: Point, zoom: Float) = distanceToPixels(distance(to), zoom)

    // Compares both coordinates numerically
    override fun equals(other: Any?): Boolean {
        val point = other as? Point
        // Double == makes 0.0 equal −0.0, and NaN never equals itself.
        return point != null && point.x == x && point.y == y
    }

    // Agrees with equals: adding 0.0 turns −0.0 into 0.0, so points equal by == hash alike.
    override fun hashCode(): Int = 31 * (x + 0.0).hashCode() + (y + 0.0).hashCode()
}
