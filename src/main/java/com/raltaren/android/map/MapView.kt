/*
 * Wraps the Google Maps view so callers drive its lifecycle through checked onMap* methods and
 * frame the camera on an area, a trail, a location or a fixed default box. Construction asks for
 * the map asynchronously. setupMap then stores the map, builds AreaMapManager and TrailMapManager,
 * registers this view as the map's camera, click and marker listener, and after the next layout
 * calls initMapLocation once to apply whichever target was set earlier. Camera idle and click
 * events fan out to both managers and then to the optional MapViewListener. A location requested
 * before the map exists is parked in pendingInitialLocation, and areaId and trailId must be set
 * before that first layout to take effect.
 */
package com.raltaren.android.map

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.Transformation
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaRepresentable
import com.raltaren.android.model.Trail
import logging.Logger
import app.core.RealmProvider
import app.map.AreaClusterListener
import app.map.LocationBox
import app.map.TrailSelectionListener
import app.map.northEastTileX
import app.map.northEastTileY
import app.map.southWestTileX
import app.map.southWestTileY
import app.map.toLatLng
import app.map.toLatLngBounds
import io.realm.Realm
import net.daldetra.aputils.utils.Location
import units.toMeters

/**
 * Google map view used throughout the app. Dispatches lifecycle events to the underlying map and
 * delegates area and trail rendering to AreaMapManager and TrailMapManager.
 */
class MapView : com.google.android.gms.maps.MapView, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, AreaClusterListener, TrailSelectionListener {

    // Properties and Child Components

    var state: MapViewLifecycleState? = null
    /**
     * Assigned only in setupMap after MapsInitializer succeeds, so it must not be touched before
     * the map callback has run; the map listener callbacks below read it without checks.
     */
    lateinit var areaManager: AreaMapManager
    lateinit var trailManager: TrailMapManager

    var listener: MapViewListener? = null
    var googleMap: GoogleMap? = null
    /**
     * Set by initMapLocation so the initial framing happens at most once per view.
     */
    var centeredOnLocation: Boolean = false
    /**
     * Location asked for before the map was ready; initMapLocation consumes it and then clears it.
     */
    var pendingInitialLocation: PendingLocationRequest? = null

    var areaMarker: Marker? = null
    /**
     * Read once by initMapLocation, where it takes priority over trailId and any pending location.
     */
    var areaId: Int? = null
    var trailId: Int? = null
    /**
     * Every assignment is pushed to the map through the setter; before the map exists that call
     * does nothing, and setupMap applies the stored value instead.
     */
    var mapPadding: MapPadding = MapPadding(0, 0, 0, 0)
        set(value) {
            field = value
            updateMapPadding(value)
        }

    /**
     * Set only by the options constructor; in lite mode the camera methods also call onCameraIdle
     * themselves after moving.
     */
    private var liteMode = false

    // Initialization

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    constructor(context: Context, mapOptions: GoogleMapOptions) : super(context, mapOptions) {
        // liteMode on the options is nullable, so the flag only changes when the options set it
        // explicitly.
        mapOptions.liteMode?.run {
            liteMode = this
        }
        initialize()
    }

    fun initialize() {
        // The map arrives later on a callback; until then googleMap is null and both managers are
        // unassigned.
        getMapAsync { setupMap(it) }
    }

    /**
     * Runs from the map-ready callback. If MapsInitializer fails, it returns after storing
     * googleMap but before the managers, padding and listeners are set up.
     */
    @Synchronized fun setupMap(googleMap: GoogleMap) {
        this.googleMap = googleMap
        try {
            MapsInitializer.initialize(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Logger.error(e, "Error initializing map")
            return
        }
        // Applies padding that may have been assigned before the map arrived.
        updateMapPadding(mapPadding)
        areaManager = AreaMapManager(context, googleMap).apply {
            clusterClickListener = this@MapView
        }
        trailManager = TrailMapManager(context, googleMap).apply {
            setSelectionListener(this@MapView)
        }
        googleMap.setOnCameraIdleListener(this)
        googleMap.setOnMapClickListener(this)
        googleMap.mapType = AppPreferences.mapType
        googleMap.setOnMarkerClickListener(this)
        try {
            googleMap.isMyLocationEnabled = true
            googleMap.uiSettings.isMyLocationButtonEnabled = false
        } catch (e: SecurityException) {
            Logger.error(e, "Error enabling location")
        }
        // Waits for the next layout and removes itself first, so initMapLocation runs a single
        // time on a measured view; bounds-based camera updates without an explicit size need a
        // laid-out map.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                initMapLocation()
            }
        })
    }

    // Lifecycle

    fun onMapCreate(savedInstanceState: Bundle?) {
        // Allowed only as the very first call; a second create, even after destroy, throws.
        if (state != null) {
            throw IllegalStateException("onCreate from $state")
        } else {
            state = MapViewLifecycleState.OnCreate
            onCreate(savedInstanceState)
        }
    }

    fun onMapResume() {
        // A repeated resume is ignored. Resume is accepted from create or pause, so a null or
        // destroyed state throws.
        if (state == MapViewLifecycleState.OnResume) return
        if (state == MapViewLifecycleState.OnCreate || state == MapViewLifecycleState.OnPause) {
            state = MapViewLifecycleState.OnResume
            onResume()
        } else {
            throw IllegalStateException("onResume from $state")
        }
    }

    fun onMapPause() {
        // Pause after destroy, or a repeated pause, is ignored; otherwise it is accepted from
        // resume or straight from create.
        if (state == MapViewLifecycleState.OnDestroy) return
        if (state == MapViewLifecycleState.OnPause) return
        if (state == MapViewLifecycleState.OnResume || state == MapViewLifecycleState.OnCreate) {
            state = MapViewLifecycleState.OnPause
            onPause()
        } else {
            throw IllegalStateException("onPause from $state")
        }
    }

    fun onMapDestroy() {
        // Destroy first walks the map through any missing steps: from create it resumes and then
        // pauses, and from resume it pauses, so the underlying view always sees pause before
        // destroy. A null or already destroyed state throws.
        if (state == MapViewLifecycleState.OnCreate) {
            onMapResume()
        }
        if (state == MapViewLifecycleState.OnResume) {
            onMapPause()
        }
        if (state == MapViewLifecycleState.OnPause) {
            state = MapViewLifecycleState.OnDestroy
            onDestroy()
        } else {
            throw IllegalStateException("onDestroy from $state")
        }
    }

    // Map Framing

    fun centerOnDefaultLocation() {
        // Width and height are passed to newLatLngBounds, so nothing happens before the view has a
        // size.
        if (width <= 0 || height <= 0) return
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(defaultBounds, width, height, 0))
    }

    fun centerOnLocation(location: Location, includingAreas: Boolean, animate: Boolean) {
        val googleMap = googleMap
        if (googleMap == null) {
            // Remembered for initMapLocation, which replays it with animation.
            pendingInitialLocation = PendingLocationRequest(location, includingAreas)
            return
        }
        val update = if (includingAreas) {
            // Null when no box up to the largest size tried by boundsAroundLocation holds more
            // than one area; the camera then just centres on the location.
            val bounds = boundsAroundLocation(location)
            if (bounds == null) {
                CameraUpdateFactory.newLatLng(location.toLatLng())
            } else {
                CameraUpdateFactory.newLatLngBounds(bounds, 0) ?: CameraUpdateFactory.newLatLng(location.toLatLng())
            }
        } else {
            CameraUpdateFactory.newLatLng(location.toLatLng())
        }
        if (animate) {
            googleMap.animateCamera(update)
        } else {
            googleMap.moveCamera(update)
        }
        if (liteMode) {
            // Notify idle listeners directly in lite mode
            onCameraIdle()
        }
    }

    fun updateBottomPadding(bottom: Int) {
        val animStart = mapPadding.bottom
        // Example: going from 0 to 300 gives a delta of -300, so at interpolated time 0.5 the
        // bottom is 0 - 0.5 * -300 = 150, and at 1.0 it reaches 300.
        val animDelta = animStart - bottom
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Each frame reassigns mapPadding, whose setter pushes the new padding to the map.
                mapPadding = mapPadding.run {
                    val newBottom = animStart - (interpolatedTime * animDelta)
                    MapPadding(left, top, right, newBottom.toInt())
                }
            }
        }
        animation.duration = 150
        startAnimation(animation)
    }

    private fun updateMapPadding(mapPadding: MapPadding) {
        googleMap?.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom)
    }

    // Map Type

    fun updateMapType(type: Int) {
        googleMap?.mapType = type
    }

    // Map Location

    fun updateArea(areaId: Int) {
        areaMarker?.remove()

        // Returns without framing if the id is not in the cached realm; the previous marker has
        // already been removed by then.
        val area = RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java).equalTo("id", areaId).findFirst() ?: return
        var centerArea: Area? = area
        // Walks up parentArea until an area has both x and y non-zero; if none does, centerArea
        // ends as null and nothing is framed.
        while (centerArea != null) {
            if (centerArea.x == 0 || centerArea.y == 0) {
                centerArea = centerArea.parentArea
            } else {
                break
            }
        }
        if (centerArea == null || centerArea.x == 0 || centerArea.y == 0) return
        // A marker is drawn only when the framed area has no children. Its icon shows the
        // requested area's route count and title, but it sits at the framed area's position,
        // centred on that point at z-index 100.
        if (centerArea.countChildAreas() == 0) {
            val bitmap = ClusterIconFactory().createIcon(area.numRoutes, area.title, false, ClusterIconFactory.IconColor.Black)
            val options = MarkerOptions().apply {
                icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                zIndex(100f)
                position(centerArea.toLatLng())
                anchor(0.5f, 0.5f)
            }
            areaMarker = googleMap?.addMarker(options)
        }
        centerOnArea(centerArea)
    }

    /**
     * Only reached from initMapLocation. Frames the trail's bounds with 80 pixels of padding, then
     * selects the trail in trailManager.
     */
    private fun updateTrail(trailId: Int) {
        areaMarker?.remove()
        areaMarker = null
        val trail = RealmProvider.getCachedMainRealm(AppServices).where(Trail::class.java).equalTo("id", trailId).findFirst() ?: return
        if (trail.x == 0 || trail.y == 0) return
        val update = CameraUpdateFactory.newLatLngBounds(trail.toLatLngBounds(), 80)
        googleMap?.moveCamera(update)
        trailManager.selectTrails(listOf(trail.id))
    }

    fun centerOnArea(area: Area) {
        var selectedArea: Area? = area
        // While the north-east latitude or the south-west longitude is 0.0, the bounds are taken
        // from further up the parent chain; the loop stops when the chain runs out.
        var bounds = area.toLatLngBounds()
        while (bounds.northeast.latitude == 0.0 || bounds.southwest.longitude == 0.0) {
            if (selectedArea == null) break
            bounds = selectedArea.toLatLngBounds()
            selectedArea = selectedArea.parentArea
        }
        // The camera moves only when usable bounds were found; otherwise only the lite-mode idle
        // notification below runs.
        if (bounds.northeast.latitude != 0.0) {
            // When both corners fall in the same x and y tile, a LocationBox of 500 built around
            // the originally requested area replaces the bounds.
            if (bounds.northEastTileY() == bounds.southWestTileY() && bounds.southWestTileX() == bounds.northEastTileX()) {
                // The part of the area that we have coordinates for is too small
                bounds = LocationBox(area, 500).toLatLngBounds()
            }
            try {
                // Any exception from the camera update is logged, and the method still goes on to
                // the lite-mode step.
                val update = CameraUpdateFactory.newLatLngBounds(bounds, 0)
                googleMap?.moveCamera(update)
            } catch (e: Exception) {
                Logger.error(e, "Error centering on area")
            }
        }
        if (liteMode) {
            onCameraIdle()
        }
    }

    fun initMapLocation() {
        // Precedence is areaId, then trailId, then a pending location (animated), then
        // defaultBounds. Both flags below are set afterwards even when the chosen path returned
        // early.
        if (centeredOnLocation) return
        val areaId = areaId
        val trailId = trailId
        val pendingInitialLocation = pendingInitialLocation
        if (areaId != null) {
            updateArea(areaId)
        } else if (trailId != null) {
            updateTrail(trailId)
        } else if (pendingInitialLocation != null) {
            centerOnLocation(pendingInitialLocation.location, pendingInitialLocation.includingAreas, true)
        } else {
            centerOnDefaultLocation()
        }
        centeredOnLocation = true
        this.pendingInitialLocation = null
    }

    // Map Listeners

    override fun onCameraIdle() {
        // Both managers refresh before the outside listener hears that the camera is idle.
        areaManager.onCameraIdle()
        trailManager.onCameraIdle()
        listener?.onCameraIdle()
    }

    override fun onMapClick(latLng: LatLng) {
        // The listener is told first; then the trail manager and the cluster manager receive the
        // clicked position.
        listener?.onMapClick()
        trailManager.onMapClick(latLng)
        areaManager.clusterManager.onMapClick(latLng)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // The trail manager sees every marker click, but only the cluster manager's answer decides
        // whether the click is consumed; returning true suppresses Google Maps' default marker
        // behaviour.
        trailManager.onMarkerClick(marker)
        return areaManager.clusterManager.onMarkerClick(marker)
    }

    // Selection Listeners

    override fun onAreaClusterClicked(cluster: AreaCluster) {
        listener?.onAreaClusterClicked(cluster)
    }

    /**
     * The listener is called from a post, after the current work on the view's thread.
     */
    override fun trailsSelected(trails: List<Int>) {
        post { listener?.trailsSelected(trails) }
    }

    // Statics

    companion object {
        /**
         * Framed with the view's width and height when no area, trail or location was requested.
         */
        val defaultBounds = LatLngBounds(LatLng(8.450730000214477, -127.38305144011973), LatLng(69.00242171306705, -72.41524323821068))

        private fun findAreasInBounds(bounds: LatLngBounds, realm: Realm): Collection<AreaRepresentable> {
            // Counts only areas with non-zero x and y, at least one route, and x and y strictly
            // between the box's south-west and north-east tile values.
            return realm.where(Area::class.java)
                    .notEqualTo("x", 0)
                    .notEqualTo("y", 0)
                    .greaterThan("x", bounds.southWestTileX())
                    .lessThan("x", bounds.northEastTileX())
                    .lessThan("y", bounds.northEastTileY())
                    .greaterThan("y", bounds.southWestTileY())
                    .greaterThan("numRoutes", 0)
                    .findAll()
        }

        fun boundsAroundLocation(location: Location): LatLngBounds? {
            // Doubles the size through 0.5, 1, 2 and so on up to 256, ten tries in all, and
            // returns the first box holding at least two areas, or null if even 256 fails. Each
            // size is converted with toMeters and truncated to an Int for LocationBox.
            var numberOfMiles = 0.5
            while (numberOfMiles < 512) {
                val meters = numberOfMiles.toMeters()
                val locationBox = LocationBox(location, meters.toInt())
                if (findAreasInBounds(locationBox.toLatLngBounds(), RealmProvider.getCachedMainRealm(AppServices)).count() > 1) {
                    return locationBox.toLatLngBounds()
                }
                numberOfMiles *= 2
            }
            return null
        }

        fun createMapView(context: Context): MapView {
            // Builds a lite-mode map with the saved map type and no toolbar; the options
            // constructor reads the lite flag back from these options.
            val options = GoogleMapOptions().liteMode(true)
                    .mapType(AppPreferences.mapType)
                    .mapToolbarEnabled(false)
            return MapView(context, options)
        }
    }

    /**
     * Holds a centerOnLocation request made before the map was ready.
     */
    data class PendingLocationRequest(val location: Location, val includingAreas: Boolean)
}
