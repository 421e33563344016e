package app.map

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import app.geo.CoordinateConverter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.projection.SphericalMercatorProjection
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Trail
import app.map2.MapLabel
import app.map2.TrailLabelRenderer
import geometry.PathMath
import geometry.PathOffset
import geometry.PathResampler
import geometry.Point
import geometry.distance
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.PI
import kotlin.math.abs

/**
 * Keeps trails by id and lays their titles along the paths as ground overlays. The bounds list
 * records every placed label so the same spot is not labelled twice.
 */
class MapLabelManager(
    private val context: Context,
    val map: GoogleMap
) {
    companion object {
        /**
         * This projection turns LatLng into plane points here and in TrailRoute, so both paths
         * share one coordinate space.
         */
        val projection = SphericalMercatorProjection(2.0)
        /**
         * This is an angle in radians, compared with how far a corner bends away from a straight
         * line.
         */
        private val sharpCornerAngle = CoordinateConverter.toRadians(65.0) // 65 degrees
    }

    private var lastPoint: Point? = null
    private var lastZoom: Float? = null
    private val labeler = TrailLabelRenderer(context, projection)
    private val trails = mutableMapOf<Int, TrailRoute>()
    val bounds = mutableListOf<LatLngBounds>()
    private val lock = ReentrantLock()

    @Synchronized
    fun addTrail(trail: Trail, path: List<LatLng>) {
        val route = TrailRoute(trail.id, trail.title ?: "", path)
        trails[trail.id] = route
    }

    @Synchronized
    fun clearTrails() {
        clearLabels()
        trails.clear()
    }

    /**
     * The result is used as the text size for titles. For example, zoom 12 gives 12 - 3 + 10/12 ≈
     * 9.83, and zoom 16 gives 13.625.
     */
    fun labelTextSize(zoom: Double): Double {
        return zoom - 3 + 10 * (1 / zoom)
    }

    /**
     * Walks the offset path, alternating a gap of gapLength with a label of labelLength, both
     * measured along the path. Each returned list is one label's points, and it may bend across
     * several segments.
     */
    fun computeLabelPaths(
        trail: TrailRoute,
        labelLength: Double,
        labelHeight: Double
    ): List<List<Point>> {
        // A path of two points or fewer yields no labels, nor does a label of no length (an empty
        // title): no gap or label would ever use up a segment.
        if (trail.path.size <= 2 || labelLength <= 0.0)
            return emptyList()

        // resample the path
        val resampled = PathResampler.resample(trail.path, labelHeight / 2)

        // offset the path away from the trail, then simplify it
        val offsetDistance = labelHeight * 1.1
        val offsetPath = PathOffset.offsetPolyline(resampled, offsetDistance)

        val simplified = PathOffset.simplify(offsetPath)
        // grow the gap between labels until it is at least a tenth of the path length
        val gapLength = PathMath.pathLength(simplified).growUntilRatio(labelLength)

        // labels is a list of labels which might span multiple line segments
        val labels = mutableListOf<List<Point>>()

        // label may be multiple line segments for a single label
        var label = mutableListOf<Point>()
        // While inGap is true a gap is being measured; while it is false a label is being
        // collected.
        var inGap = true
        var last = simplified[1]
        var prev = simplified[0]
        var lengthSoFar = 0.0
        var index = 2
        while (index < simplified.size) {
            val point = simplified[index]
            val targetLength = if (inGap) gapLength else labelLength
            val needed = targetLength - lengthSoFar
            val segmentLength = last.distance(point)
            val angle = PathMath.angleBetween(prev, last, point)
            // angleBetween returns PI for a straight line, so angleDiff is the bend at last.
            val angleDiff = abs(angle - PI)

            // don't place labels on too sharp of an angle
            if (angleDiff > sharpCornerAngle && inGap) {
                // A sharp corner during a gap restarts the gap from this vertex, so no label can
                // start just before a corner.
                index += 1
                lengthSoFar = 0.0
                label = mutableListOf()
                prev = last
                last = point
                continue
            }

            // The segment falls short of the needed length, so it is used up whole. Inside a label
            // the vertex is kept so the label follows the bend.
            if (segmentLength < needed) {
                index += 1
                lengthSoFar += segmentLength
                if (!inGap)
                    label.add(point)
                prev = last
                last = point
                continue
            }

            // This cuts the segment at needed / segmentLength. For example, needed 3 on a 12-long
            // segment cuts a quarter of the way. index stays put, so the rest of the segment is
            // measured from the cut next.
            val offset = PathMath.lerp(last, point, needed / segmentLength)

            if (!inGap) {
                // check that the offset doesn't have too sharp an angle
                val angleToOffset = PathMath.angleBetween(prev, last, offset)
                val angleDiffToOffset = abs(angleToOffset - PI)
                if (angleDiffToOffset > sharpCornerAngle && !inGap) {
                    lengthSoFar = 0.0
                    label = mutableListOf()
                    // skip this point all together
                    prev = last
                    last = offset
                    continue
                }

                // The label ends at the current vertex and then the cut point.
                label.add(last)
                label.add(offset)
                labels += label
                label = mutableListOf()
            } else {
                // The gap is over, and the cut point starts the next label.
                label.add(offset)
            }

            // Every cut flips between gap and label and restarts the measure from the cut.
            lengthSoFar = 0.0
            inGap = !inGap
            prev = last
            last = offset
        }
        return labels
    }

    /**
     * Multiplies length by 1.5 until it is at least a tenth of the receiver. For example, path 100
     * and length 4 give 6, 9, and then 13.5.
     */
    fun Double.growUntilRatio(length: Double): Double {
        var value = length
        while ((value / this) < 0.1)
            value *= 1.5
        return value
    }

    /**
     * Label positions are computed on the io scope.
     */
    fun getLabelLocationsDeferred(
        trail: TrailRoute,
        labelLength: Double,
        labelHeight: Double
    ): Deferred<List<List<Point>>> = AppServices.ioScope.async {
        computeLabelPaths(trail, labelLength, labelHeight)
    }


    fun createLabels(
        paths: List<List<Point>>,
        zoom: Float,
        padding: Double,
        title: String,
        fontSize: Double,
        color: Int
    ): List<MapLabel> = paths.mapNotNull { path ->
        labeler.renderLabel(
            path,
            zoom,
            padding,
            title,
            fontSize,
            color
        )
    }

    /**
     * Rendering runs on the io scope. Paths that renderLabel turns into null are dropped.
     */
    fun getLabelsDeferred(
        paths: List<List<Point>>,
        zoom: Float,
        padding: Double,
        title: String,
        fontSize: Double,
        color: Int
    ): Deferred<List<MapLabel>> = AppServices.ioScope.async {
        createLabels(
            paths,
            zoom,
            padding,
            title,
            fontSize,
            color
        )
    }

    /**
     * Removes every trail's overlays and forgets all placed bounds, so any label may be placed
     * again.
     */
    @Synchronized
    fun clearLabels() {
        trails.values.forEach { trail ->
            trail.clearMarkers()
        }
        bounds.clear()
    }


    /**
     * containsBounds tests overlap, so a label touching any placed one counts as loaded and is
     * skipped.
     */
    fun isBoundsLoaded(bounds: LatLngBounds): Boolean {
        return this.bounds.any { it.containsBounds(bounds) }
    }

    /**
     * textSize and the result are in pixels.
     */
    fun measureText(value: String, textSize: Double): Rect {
        val paint = Paint()
        paint.textSize = textSize.toFloat()
        val bounds = Rect()
        paint.getTextBounds(value, 0, value.length, bounds)
        return bounds
    }

    fun loadLabels(textSize: Double, trail: TrailRoute) {
        val bounds = measureText(trail.title, textSize)
        // The text width is padded by 20% before conversion; for example, 100 px becomes 120 px of
        // map distance at the current zoom.
        val width = Point.pixelsToDistance((bounds.width() * 1.2).toInt(), map.cameraPosition.zoom)
        val height = Point.pixelsToDistance(bounds.height(), map.cameraPosition.zoom)

        // The view is captured before the async work. A label outside it is skipped until a later
        // call, when the view covers it.
        val viewBox = map.projection.visibleRegion.latLngBounds
        AppServices
            .mainScope
            .async {
                getLabelLocationsDeferred(trail, width, height)
                    .await()
                    .let { paths ->
                        getLabelsDeferred(
                            paths,
                            map.cameraPosition.zoom,
                            height,
                            trail.title,
                            textSize,
                            R.color.black
                        ).await().let { labels ->
                            for (i in labels.indices) {

                                // add label to loaded list, so we don't add it again
                                labels[i].let { ml ->
                                    // check whether the position is in the current view bounds, if not,
                                    // then don't load the marker. It will be loaded the next time the view panned to
                                    if (viewBox.containsBounds(ml.bounds) && !isBoundsLoaded(ml.bounds)) {
                                        val options = GroundOverlayOptions().positionFromBounds(ml.bounds).image(
                                            BitmapDescriptorFactory.fromBitmap(ml.bitmap)
                                        )
                                        map.addGroundOverlay(options)?.let { m ->
                                            trail.markers.add(m)
                                        }
                                        this@MapLabelManager.bounds.add(ml.bounds)
                                    }
                                }
                            }
                        }
                    }
            }
    }

    fun loadTrailLabels(ids: List<Int>) {
        // The text size is worked out once from the current zoom and used for every trail.
        val textSize = labelTextSize(map.cameraPosition.zoom.toDouble())
        ids.forEach { id ->
            trails[id]?.let { trail ->
                loadLabels(textSize, trail)
            }
        }
    }

    /**
     * Below zoom 12, all labels are cleared and the state is reset. Otherwise labels reload on the
     * first call, after a camera move worth more than 20 px, or after a zoom change of more than
     * 0.5.
     */
    @Synchronized
    fun updateLabels(ids: List<Int>) {
        if (map.cameraPosition.zoom < 12) {
            lastPoint = null
            lastZoom = null
            clearLabels()
            return
        }

        var shouldUpdate = lastPoint == null || lastZoom == null

        val projected = projection.toPoint(map.cameraPosition.target)
        val point = projected.toPoint()
        lastPoint?.let {
            val distance = it.distance(point)
            if (shouldUpdate || distance > Point.pixelsToDistance(20, map.cameraPosition.zoom))
                shouldUpdate = true
        }

        val zoom = map.cameraPosition.zoom
        var zoomChanged = false
        lastZoom?.let { lastZ ->
            zoomChanged = abs(lastZ - zoom) > 0.5
            shouldUpdate = shouldUpdate || zoomChanged
        }

        if (shouldUpdate) {
            // labels placed for another zoom level no longer fit
            if (zoomChanged) {
                clearLabels()
            }
            loadTrailLabels(ids)
            // The last zoom and point change only on a reload, so small moves add up until they
            // pass 20 px.
            lastZoom = zoom
            lastPoint = point
        }
    }

}
