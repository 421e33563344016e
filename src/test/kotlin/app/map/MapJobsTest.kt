/*
 * Drives the map screens of the app in Robolectric against StandInServerRule. Shared helpers do
 * three things: open the near-me map once its markers exist, tap the map at a place by turning it
 * into screen pixels, and turn spherical Mercator metres into a LatLng. The tests cover a
 * cluster's area list, a trail's panel with its elevation chart, sending a location from a GPS
 * fix, the chain of location permission and location services prompts, the web-map interstitial,
 * and the length of a trail label's path. Each test class runs one test.
 */
package app.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PathMeasure
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import app.area.AreaController
import app.core.RealmProvider
import app.map2.TrailLabelRenderer
import app.route.sunsetArete
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.installGraniteHollow
import app.sync.openGraniteHollow
import com.github.mikephil.charting.charts.LineChart
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.raltaren.android.App
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.map.MapView
import com.raltaren.android.model.UserLocation
import geometry.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.atan
import kotlin.math.exp

/** The map on screen. */
val MainActivity.map: MapView get() = screen.shown(MapView::class.java)!!

/** A finger's tap on the map at this place. */
fun MainActivity.tapMap(place: LatLng) {
    // The map's current projection turns the place into pixel coordinates, so the tap lands
    // wherever the camera now shows that place.
    val p = map.googleMap!!.projection.toScreenLocation(place)
    // The touches go to the Google map view inside the app's MapView, because that is the view
    // that turns touches into map clicks.
    val view = map.shown(com.google.android.gms.maps.MapView::class.java)!!
    // Both events share this down time; it ties the UP to its DOWN as one gesture.
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
    // An UP 50 ms after the DOWN at the same pixel reads as a tap, not a drag.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
    // The condition holds at once, so this only gives idleUntil one pass after the tap.
    idleUntil { true }
}

/** Home near Granite Hollow with it installed, and its Map button tapped: the near-me map, its areas drawn. */
fun openNearMeMap(): MainActivity = installGraniteHollow().also { main ->
    main.tap("OK") // What's new
    // The What's new dialog has to be dismissed first, or the Map button is not reachable.
    main.tap("Map")
    // Waits until the map exists and has at least one marker, meaning the areas are drawn.
    idleUntil { main.screen.shown(MapView::class.java)?.googleMap?.markers?.isEmpty() == false }
}

/** The place of spherical Mercator metres (the package data's x and y). */
fun mercator(x: Double, y: Double) =
    LatLng(Math.toDegrees(2 * atan(exp(y / 6378137.0)) - Math.PI / 2), Math.toDegrees(x / 6378137.0))

@RunWith(RobolectricTestRunner::class)
class NearMeMapTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aClusterListsItsAreasAndOneOpens() {
        val main = openNearMeMap()
        // mercator gives about 40.00° N, 105.30° W here: -11722310 / 6378137 ≈ -1.8379 rad is
        // -105.30°, and 2·atan(e^(4866180/6378137)) − 90° ≈ 2·65.0° − 90° = 40.0°.
        main.tapMap(mercator(-11722310.0, 4866180.0)) // Sunset Wall, clustered with its neighbours
        main.tap("Boulder Garden")
        // The cluster's list names the areas, and the tapped one opens as an AreaController with
        // id 15.
        idleUntil { (main.top as? AreaController)?.areaId == 15 }
    }
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class TrailTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aTapNearATrailShowsItsPanelAndElevationProfile() {
        val main = openNearMeMap()
        val onTrail = mercator(-11721900.0, 4865780.0) // a point of Hollow Approach
        // At zoom 16 the trails are drawn as polylines. The tap further down needs them on the
        // map.
        main.map.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(onTrail, 16f)) // the user zooms in
        idleUntil { main.map.googleMap!!.polylines.isNotEmpty() } // the trails are drawn
        // The tap lands 0.00005° of longitude east of the trail point, about 4.3 m at 40° N
        // (0.00005 × 111320 m × cos 40°). So the hit test has to accept a tap near the line, not
        // only one exactly on it.
        main.tapMap(LatLng(onTrail.latitude, onTrail.longitude + 0.00005))
        // The panel's elevation profile counts as shown once its LineChart has data.
        idleUntil { main.screen.shown(LineChart::class.java)?.data != null }
        main.screen.find("From the canyon parking up the gully to the base of Sunset Wall.")
    }
}

@RunWith(RobolectricTestRunner::class)
class AddLocationTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aGoodFixFromTheRouteIsSubmittedAndSynced() {
        // The last known GPS fix is set on the shadow LocationManager before the route is opened,
        // so the add-location map can read it when it opens.
        val main = sunsetArete("Add location", openGraniteHollow().also {
            val locations = App.sharedApp.getSystemService(LocationManager::class.java)
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                // An accuracy of 8 m and the current time make the fix fresh and precise.
                latitude = 40.0017; longitude = -105.3031; accuracy = 8f; time = System.currentTimeMillis()
            })
        }) // logged in: the add-location map opens
        // The submit button appears only once the add-location map is up.
        idleUntil { main.screen.shown(android.view.View::class.java) { it.id == R.id.submit_button } != null }
        // The camera must be within 1e-4° of the fix's latitude.
        assertEquals(40.0017, main.map.googleMap!!.cameraPosition.target.latitude, 1e-4) // the map on the fix
        main.tap(R.id.submit_button)

        idleUntil { server.items("userLocations").isNotEmpty() }
        val sent = server.items("userLocations").single()
        // 1101 is Sunset Arete's route id, so the location is sent for the route with the fix's
        // coordinates.
        assertEquals(listOf(1101, "Route", 40.0017, -105.3031), listOf(sent["modelId"], sent["modelType"], sent["lat"], sent["lon"]))
        // The location is also stored in the user realm under the same route id. use closes the
        // realm afterwards.
        RealmProvider.openUserRealm(AppServices).use { assertNotNull(it.where(UserLocation::class.java).equalTo("modelId", 1101).findFirst()) }
    }
}

@RunWith(RobolectricTestRunner::class)
class LocateMeTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun locateMeAsksForThePermissionThenForLocationServicesThenCentresOnTheFix() {
        val main = openNearMeMap()
        val locations = App.sharedApp.getSystemService(LocationManager::class.java)
        // Starts with both blockers in place: the permission is denied and location services are
        // off.
        shadowOf(App.sharedApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // taken back in the phone's settings
        shadowOf(locations).setLocationEnabled(false)
        // Makes the activity read the location state again after the shadow changes.
        main.checkLocationState()

        main.tap(R.id.loc_button)
        // Under Robolectric the permission prompt shows up as a started activity for result.
        // Answering it with the denied result replays the user saying no.
        val request = shadowOf(main).nextStartedActivityForResult // the system's permission prompt: denied
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        // The denial leads to a dialog whose Settings button opens the app's details settings.
        dialog()!!.screen.tap("Settings")
        val appSettings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.intent.action)

        shadowOf(App.sharedApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // allowed there
        // Coming back from settings after granting is reported as a cancelled result, as a return
        // from a settings screen is.
        shadowOf(main).receiveResult(appSettings.intent, Activity.RESULT_CANCELED, null)
        // The permission now holds, so the second tap stops at the next blocker, location
        // services.
        main.tap(R.id.loc_button)
        assertEquals(listOf("Location off", "Turn on location services to see where you are.", "Cancel", "Settings"), dialog()!!.screen.texts())
        dialog()!!.screen.tap("Settings")
        val locationSettings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.intent.action)

        shadowOf(locations).setLocationEnabled(true) // turned on there
        // The camera is moved far away first, so a camera back near 40° can only come from
        // centring on the fix.
        main.map.googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(46.5, 11.8)))
        shadowOf(main).receiveResult(locationSettings.intent, Activity.RESULT_CANCELED, null)
        // Gives delayed main-thread work three seconds to run before the camera is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The map must centre within 0.1° of 40° latitude.
        idleUntil { main.map.googleMap!!.cameraPosition.target.latitude in 39.9..40.1 }
    }
}

@RunWith(RobolectricTestRunner::class)
class WebMapButtonTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theWebMapButtonLeadsThroughItsInterstitialToTheStorePageWhenTheAppIsMissing() {
        val main = openNearMeMap()
        main.tap("onX Maps")
        main.tap(R.id.interstitialImageViewScrolling) // "Open the web map"
        // No app handles the web map here, so the button falls back to the store's page for that
        // app.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.backcountryapp", shadowOf(main).nextStartedActivity.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class TrailLabelPathTest {
    @Test
    fun aLabelOfTwoPointsRunsFromOneToTheOther() {
        // A path through two points 10 apart.
        val path = TrailLabelRenderer.buildPath(listOf(Point(0.0, 0.0), Point(10.0, 0.0)))
        // PathMeasure with forceClosed false measures only the one segment, so the length is 10.
        // With true it would add the way back and give 20.
        assertEquals(10f, PathMeasure(path, false).length, 0.01f)
    }
}
