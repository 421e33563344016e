// Stand-in for Google Play services maps written for this project (the real map renders inside
// the Play services app, which can't be had here). The map keeps the camera, padding, map type,
// markers, polylines and ground overlays the code sets, and its MapView draws them. After each
// camera change the camera-idle listener is called on the main thread; a tap on the MapView calls
// the marker-click listener for a marker under the finger (when it returns false the camera moves
// to the marker, as on the real map), else the map-click listener; a drag pans the map.
package com.google.android.gms.maps

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the camera, padding and added markers, polylines and ground overlays, and paints them onto
 * its MapView when asked to redraw; unlike the library's map, it loads no map tiles.
 */
class GoogleMap internal constructor(private val view: MapView) {
    @Volatile
    private var camera = CameraPosition(LatLng(0.0, 0.0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f)
    private val padding = Rect()
    internal val markers = CopyOnWriteArrayList<Marker>()
    internal val polylines = CopyOnWriteArrayList<Polyline>()
    internal val groundOverlays = CopyOnWriteArrayList<GroundOverlay>()

    private var cameraIdleListener: OnCameraIdleListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val notifyIdle = Runnable { cameraIdleListener?.onCameraIdle() }

    val cameraPosition: CameraPosition
        get() = camera

    val projection: Projection
        get() = synchronized(padding) { Projection(camera, view.width, view.height, Rect(padding), density()) }

    val uiSettings = UiSettings()

    var mapType: Int = MAP_TYPE_NORMAL
        set(value) {
            field = value
            changed()
        }

    /** As on the real map, turning it on needs a location permission. */
    var isMyLocationEnabled: Boolean = false
        set(value) {
            if (value && !hasLocationPermission()) {
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            // Only the flag is stored: this stub draws no my-location dot, while the library's map
            // shows the device's location once this is on.
            field = value
        }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        synchronized(padding) { padding.set(left, top, right, bottom) }
        changed()
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.cameraFor(this)
        cameraMoved()
    }

    fun animateCamera(update: CameraUpdate) {
        // This stub jumps straight to the new camera, with no motion; the library's map moves
        // there smoothly over time and calls the idle listener once the motion ends.
        moveCamera(update)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also {
        markers.add(it)
        changed()
    }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also {
        polylines.add(it)
        changed()
    }

    fun addGroundOverlay(options: GroundOverlayOptions): GroundOverlay = GroundOverlay(this, options).also {
        groundOverlays.add(it)
        changed()
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    // The stand-in's own workings, used by MapView and the model classes.

    internal fun density() = view.resources.displayMetrics.density
    internal fun paddedWidth() = synchronized(padding) { view.width - padding.left - padding.right }
    internal fun paddedHeight() = synchronized(padding) { view.height - padding.top - padding.bottom }

    internal fun changed() {
        view.postInvalidate()
    }

    internal fun cameraMoved() {
        changed()
        mainHandler.removeCallbacks(notifyIdle)
        mainHandler.post(notifyIdle)
    }

    /** Moves the camera so that the map follows a finger moved by (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        val projection = projection
        val center = projection.toScreenLocation(camera.target)
        val target = projection.fromScreenLocation(Point((center.x - dx).toInt(), (center.y - dy).toInt()))
        camera = CameraPosition(target, camera.zoom, camera.tilt, camera.bearing)
        changed()
    }

    internal fun tap(x: Float, y: Float) {
        val projection = projection
        val hit = markers.sortedByDescending { it.zIndex }.firstOrNull { markerRect(it, projection).contains(x, y) }
        if (hit != null) {
            if (markerClickListener?.onMarkerClick(hit) != true) {
                moveCamera(CameraUpdateFactory.newLatLng(hit.position))
            }
            return
        }
        mapClickListener?.onMapClick(projection.fromScreenLocation(Point(x.toInt(), y.toInt())))
    }

    private fun hasLocationPermission(): Boolean {
        val context = view.context
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    // Drawing

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var defaultMarker: Bitmap? = null

    private fun markerBitmap(marker: Marker): Bitmap =
        marker.icon?.bitmap(view.context) ?: defaultMarker ?: run {
            // The default marker here is a plain red circle 24 dp across, not the library's red
            // pin.
            val size = (24 * density()).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(234, 67, 53) }
                Canvas(it).drawCircle(size / 2f, size / 2f, size / 2f, p)
                defaultMarker = it
            }
        }

    private fun markerRect(marker: Marker, projection: Projection): RectF {
        val bitmap = markerBitmap(marker)
        val point = projection.toScreenLocation(marker.position)
        val left = point.x - marker.anchorU * bitmap.width
        val top = point.y - marker.anchorV * bitmap.height
        return RectF(left, top, left + bitmap.width, top + bitmap.height)
    }

    internal fun draw(canvas: Canvas) {
        // Each map type is only a flat background colour here, where the library's map draws its
        // tiles.
        canvas.drawColor(
            when (mapType) {
                MAP_TYPE_NONE -> Color.TRANSPARENT
                MAP_TYPE_SATELLITE, MAP_TYPE_HYBRID -> Color.rgb(58, 74, 47)
                MAP_TYPE_TERRAIN -> Color.rgb(226, 229, 214)
                else -> Color.rgb(232, 228, 216)
            }
        )
        val projection = projection
        // Ground overlays are drawn in the order they were added, all beneath every polyline; the
        // library's map orders ground overlays and polylines together by zIndex.
        for (overlay in groundOverlays) {
            val bitmap = overlay.image.bitmap(view.context) ?: continue
            val southwest = projection.toScreenLocation(overlay.bounds.southwest)
            val northeast = projection.toScreenLocation(overlay.bounds.northeast)
            val rect = RectF(southwest.x.toFloat(), northeast.y.toFloat(), northeast.x.toFloat(), southwest.y.toFloat())
            canvas.drawBitmap(bitmap, null, rect, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        for (line in polylines.sortedBy { it.zIndex }) {
            if (line.points.isEmpty()) continue
            val path = Path()
            line.points.forEachIndexed { i, latLng ->
                val p = projection.toScreenLocation(latLng)
                if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat())
            }
            paint.color = line.color
            paint.strokeWidth = line.width
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        for (marker in markers.sortedBy { it.zIndex }) {
            val point = projection.toScreenLocation(marker.position)
            canvas.save()
            canvas.rotate(marker.rotation, point.x.toFloat(), point.y.toFloat())
            val rect = markerRect(marker, projection)
            canvas.drawBitmap(markerBitmap(marker), rect.left, rect.top, paint)
            canvas.restore()
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
