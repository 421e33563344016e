/*
 * Draws a trail's title along the trail's shape into a bitmap and pairs it with the lat/lng box
 * the bitmap covers. renderLabel orders the points left to right and pads their bounding box. It
 * projects that box to LatLngBounds, sizes the bitmap from the box's pixel extent at the given
 * zoom and rescales the points into bitmap coordinates. It then draws the text twice. buildPath
 * turns the scaled points into the line and curve path that drawTextOnPath follows.
 */
package app.map2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import app.map.toMapsPoint
import app.common.dpToPx
import com.google.android.gms.maps.model.LatLngBounds
import geometry.Point
import com.google.maps.android.projection.SphericalMercatorProjection

class TrailLabelRenderer(private val context: Context, private val projection: SphericalMercatorProjection) {

    fun renderLabel(
        path: List<Point>,
        zoom: Float,
        padding: Double,
        title: String,
        fontSize: Double,
        labelColor: Int
    ): MapLabel? {
        // Fewer than two points give the text no direction, so no label is made.
        if (path.size < 2) return null
        val orderedPath = mutableListOf<Point>().apply { addAll(path) }

        // If the start point lies to the right of the end point, reverse the path
        if (orderedPath.first().x > orderedPath.last().x) {
            // drawTextOnPath follows the path's direction, so a right-to-left path would draw the
            // title upside down.
            orderedPath.reverse()
        }

        // The 0.0 fallbacks are never used, because the path has at least two points here.
        val minX = orderedPath.map { it.x }.minOrNull() ?: 0.0
        val maxX = orderedPath.map { it.x }.maxOrNull() ?: 0.0
        val minY = orderedPath.map { it.y }.minOrNull() ?: 0.0
        val maxY = orderedPath.map { it.y }.maxOrNull() ?: 0.0

        val topLeft = Point(minX - padding, minY - padding)
        val topRight = Point(maxX + padding, minY - padding)
        val bottomRight = Point(maxX + padding, maxY + padding)
        val bottomLeft = Point(minX - padding, maxY + padding)

        // Two opposite corners are enough for the bounds; topRight and bottomLeft are used only to
        // measure width and height.
        val projectedTopLeft = projection.toLatLng(topLeft.toMapsPoint())
        val projectedBottomRight = projection.toLatLng(bottomRight.toMapsPoint())
        val labelBounds = LatLngBounds.Builder()
            .include(projectedTopLeft)
            .include(projectedBottomRight)
            .build()

        // Both sides are measured with pixelDistanceTo at this zoom and then passed through
        // dpToPx, so the same trail gives a larger bitmap at higher zoom.
        val labelWidth = topLeft.pixelDistanceTo(topRight, zoom)
        val labelWidthPx = labelWidth.dpToPx()
        val labelHeight = topLeft.pixelDistanceTo(bottomLeft, zoom)
        val labelHeightPx = labelHeight.dpToPx()

        // Scales each point into bitmap space, e.g. a point halfway across the padded box lands at
        // labelWidthPx / 2.
        val normPath = orderedPath.map { point ->
            val normX = (point.x - topLeft.x) / (topRight.x - topLeft.x)
            val normY = (point.y - topLeft.y) / (bottomLeft.y - topLeft.y)
            Point(normX * labelWidthPx, normY * labelHeightPx)
        }

        val mapped = buildPath(normPath)

        val bmp = Bitmap.createBitmap(labelWidthPx, labelHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // fontSize is truncated to a whole number before conversion, so 12.7 becomes 12.
        val labelFontSize = fontSize.toInt().dpToPx().toFloat()
        val paint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            color = Color.WHITE
            style = Paint.Style.STROKE
            textSize = labelFontSize
            strokeWidth = 3.dpToPx().toFloat()
        }
        // Drawing a white stroke first and then the fill over it leaves a white outline around the
        // colored letters.
        canvas.drawTextOnPath(title, mapped, 0f, 0f, paint)
        // labelColor is a color resource id, resolved through the context.
        paint.color = ContextCompat.getColor(context, labelColor)
        paint.style = Paint.Style.FILL
        paint.textSize = labelFontSize
        canvas.drawTextOnPath(title, mapped, 0f, 0f, paint)
        return MapLabel(bmp, labelBounds)
    }

    companion object {
        /**
         * Points must already be in bitmap coordinates. A single point gives only a moveTo, and an
         * empty list gives an empty path.
         */
        fun buildPath(path: List<Point>): Path {
            var foundCurve = false
            val outPath = Path()

            fun Point.toViewPoint(): Pair<Float, Float> = x.toFloat() to y.toFloat()

            // Walks two points at a time. For five points the result is moveTo p0, lineTo p1, quadTo(p2, p3),
            // lineTo p4.
            for (i in 0 until path.size step 2) {
                val point = path[i]

                // map point is assumed to already be in the correct-sized space
                if (!foundCurve) {
                    outPath.moveTo(point.toViewPoint().first, point.toViewPoint().second)
                    // The step of two passes over p1, so it is joined here and the curves go on from it.
                    if (path.size > 1) outPath.lineTo(path[1].toViewPoint().first, path[1].toViewPoint().second)
                    // After the first pass, every later even index starts a curve or ends the
                    // path.
                    foundCurve = true
                } else if (i < path.size - 1) {
                    val endPoint = path[i + 1]
                    outPath.quadTo(point.toViewPoint().first, point.toViewPoint().second,
                        endPoint.toViewPoint().first, endPoint.toViewPoint().second)
                } else {
                    // An odd point left at the end is joined by a straight line; with an even
                    // count, the last pair ends in a curve.
                    outPath.lineTo(point.toViewPoint().first, point.toViewPoint().second)
                }
            }
            return outPath
        }
    }
}
