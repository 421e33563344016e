/*
 * Draws one trail on a Google map as a thin base line and, when highlighted, a thicker line with
 * start and end markers above it. Construction thins the trail's points, converts them to LatLng
 * and registers them with the label manager. show then adds the base line and, if highlighted is
 * set, the highlight. clear drops only the highlight and markers, and hideBaseLine removes the
 * base line only while no highlight exists. The markers are rotated apart when their screen
 * positions nearly coincide, and this is recomputed on camera changes.
 */
package app.map2

import android.animation.ValueAnimator
import android.content.Context
import androidx.core.content.ContextCompat
import app.common.dpToPx
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.raltaren.android.R
import com.raltaren.android.model.Point
import com.raltaren.android.model.Trail
import com.raltaren.android.model.thinPoints
import app.map.MapLabelManager
import app.map.toLatLng

class TrailPolyline(
    private val context: Context,
    private val map: GoogleMap,
    trail: Trail,
    labelManager: MapLabelManager,
    var highlighted: Boolean
) {

    val trailId = trail.id
    /**
     * The thinned points are kept so the loaders can put them in the point store after
     * construction; latLngs holds the same points in map coordinates.
     */
    val trailPoints: List<Point>
    private val latLngs: List<LatLng>

    private var highlightLine: Polyline? = null
    private var baseLine: Polyline? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    /**
     * Animator update step: rotation grows linearly with the animated fraction, so with offset 20
     * the start marker is at 10 and the end marker at -10 halfway through the 250 ms run.
     */
    private fun offsetMarkers(
        polyline: TrailPolyline,
        animator: ValueAnimator,
        offset: Float,
        animation: ValueAnimator
    ) {
        polyline.startMarker?.rotation = animator.animatedFraction * offset
        polyline.endMarker?.rotation = animator.animatedFraction * -offset
    }

    init {
        trailPoints = trail.thinPoints()
        latLngs = trailPoints.map { it.toLatLng() }
        // Labels are registered as soon as the object is built, before show is ever called.
        labelManager.addTrail(trail, latLngs)
    }

    /**
     * show, clear, showHighlight and hideBaseLine share the instance lock, so each one's check and
     * change of the line and marker fields runs as one step.
     */
    @Synchronized
    fun show() {
        baseLine = createBaseLine()
        if (highlighted) {
            showHighlight()
        }
    }

    @Synchronized
    fun clear() {
        // The base line stays in place, and the highlight fields return to null so a later
        // showHighlight can rebuild them.
        highlightLine?.remove()
        highlightLine = null
        startMarker?.remove()
        startMarker = null
        endMarker?.remove()
        endMarker = null
    }

    @Synchronized
    fun showHighlight() {
        // A second call while a highlight exists adds nothing. latLngs must not be empty, because
        // first() and last() throw on an empty list.
        if (highlightLine == null) {
            highlightLine = createHighlightLine()

            startMarker = map.addMarker(
                MarkerOptions()
                    .position(latLngs.first())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.trail_start_marker))
            )
            endMarker = map.addMarker(
                MarkerOptions()
                    .position(latLngs.last())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.trail_end_marker))
            )
            // Animated, so nearly overlapping markers swing apart rather than jump.
            updateMarkers(true)
        }
    }

    fun createHighlightLine(): Polyline {
        val options = PolylineOptions()
            .addAll(latLngs)
            .color(ContextCompat.getColor(context, R.color.trail))
            .width(5.dpToPx().toFloat())
            .zIndex(2f)
            .clickable(false)
        return map.addPolyline(options)
    }

    fun onCameraChange(map: GoogleMap, position: CameraPosition) {
        // Both arguments are ignored. The on-screen distance changes with zoom, so the offsets are
        // recomputed without animation.
        updateMarkers()
    }

    @Synchronized
    fun hideBaseLine(): Boolean {
        // Returns true when the base line was removed. A highlighted trail keeps its base line and
        // gets false.
        if (highlightLine == null) {
            baseLine?.remove()
            return true
        }
        return false
    }

    fun createBaseLine(): Polyline {
        val options = PolylineOptions()
            .addAll(latLngs)
            .color(ContextCompat.getColor(context, R.color.trail))
            .width(2.dpToPx().toFloat())
            .zIndex(1f)
            .clickable(false)
        return map.addPolyline(options)
    }

    fun updateMarkers(animate: Boolean = false) {
        // Does nothing until showHighlight has created both markers.
        if (startMarker != null && endMarker != null) {
            val startPt = map.projection.toScreenLocation(startMarker!!.position)
            val endPt = map.projection.toScreenLocation(endMarker!!.position)
            // Euclidean pixel distance: a start at (100,100) and an end at (106,108) gives 10, so
            // the offset is 20 and the markers rotate to 20 and -20. At 11 pixels both stay at 0.
            val distance = Math.sqrt(Math.pow((startPt.x - endPt.x).toDouble(), 2.0) + Math.pow((startPt.y - endPt.y).toDouble(), 2.0))
            // Start and end markers that nearly overlap on screen are offset in opposite directions
            val offset = if (distance <= 10) 20f else 0f

            if (animate) {
                val animator = ValueAnimator()
                with(animator) {
                    duration = 250
                    setFloatValues(0f, 1f)
                    addUpdateListener { animation ->
                        offsetMarkers(this@TrailPolyline, animator, offset, animation)
                    }
                }
                animator.start()
            } else {
                startMarker!!.rotation = offset
                endMarker!!.rotation = -offset
            }
        }
    }
}
