package app.sync

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.area.AreaController
import app.core.RealmProvider
import app.packages.InstallInfo
import app.packages.PackageState
import app.tasks.Task
import app.tasks.TaskListener
import com.raltaren.android.App
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.home
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.top
import com.raltaren.android.model.Area
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.util.concurrent.CountDownLatch

/** Home with the catalog's nearby packages listed: the device is at Granite Hollow. */
fun startNearGraniteHollow(): MainActivity {
    val locationManager = App.sharedApp.getSystemService(LocationManager::class.java)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 40.0; longitude = -105.3
    })
    val main = startFromSplash()
    idleUntil { main.findViewById<View>(R.id.progress_layout) != null }
    return main
}

/** Taps the package's row in Home's list (not the slideshow, which may show an area of the same name). */
fun tapPackage(main: MainActivity, title: String) {
    val list = main.home().view as RecyclerView
    (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<View>(R.id.progress_layout) != null && it.findViewById<TextView>(R.id.title_text_view)?.text == title }
        .performClick()
}

/** Home near Granite Hollow with that package tapped and installed. */
fun installGraniteHollow(): MainActivity = startNearGraniteHollow().also {
    tapPackage(it, "Granite Hollow")
    idleUntil { granite().installDate != null }
}

/** Granite Hollow installed and its root area opened from its row on Home, past the first-run notes. */
fun openGraniteHollow(): MainActivity = installGraniteHollow().also {
    it.tap("OK") // What's new
    tapPackage(it, "Granite Hollow")
    idleUntil { it.top is AreaController }
    it.tap("Got it") // the bookmark onboarding
}

fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    check(condition()) { "timed out waiting" }
}

fun granite(): Package = RealmProvider.openPackageRealm(AppServices).use { realm ->
    realm.where(Package::class.java).equalTo("id", 1).findFirst()!!
}

/** The server stand-in on a free port, with ApiClient pointed at it, for the length of a test. */
class StandInServerRule : ExternalResource() {
    private var server = StandInServer(port = 0)
    var port = 0
        private set

    override fun before() {
        port = server.start()
        System.setProperty(ApiClient.API_URL_PROPERTY, server.url)
    }

    override fun after() = server.stop()

    /** Stops the server, as when the connection is lost. */
    fun stop() = server.stop()

    /** Starts the server again on the same port. */
    fun restart() {
        server = StandInServer(port = port).also { it.start() }
    }

    /** The user items of a sync type that the server keeps ("todos", "ticks", ...). */
    fun items(type: String) = server.userData.all(type).map { it.second }

    /** The server's account of this email, if it has one. */
    fun account(email: String) = server.accounts.byEmail(email)
}

@RunWith(RobolectricTestRunner::class)
class PackageInstallTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun tappingANearbyPackageOnHomeDownloadsAndInstallsIt() {
        installGraniteHollow()
        assertEquals(PackageState.Selected, InstallInfo.packageStateOf(granite()))
        RealmProvider.openMainRealm(AppServices).use { realm ->
            assertEquals(listOf("Boulder Garden", "Granite Hollow", "Sunset Wall"),
                realm.where(Area::class.java).findAll().map { it.title }.sorted())
            assertEquals(6L, realm.where(Route::class.java).count())
            val arete = realm.where(Route::class.java).equalTo("title", "Sunset Arete").findFirst()!!
            assertEquals("Sunset Wall", arete.area!!.title)
            assertEquals("Granite Hollow", arete.area!!.parentArea!!.title)
        }
    }
}

class AreaStatsTaskTest {
    @Test
    fun statsTasksOfOtherPackagesAreNotTheSameTaskWhenTheirIdsAddUpAlike() {
        val listener = object : TaskListener {
            override fun onTaskStarted(task: Task) {}
            override fun onTaskEnded(task: Task, error: Exception?) {}
            override fun onTaskProgress(progress: Float, task: Task) {}
        }
        assertNotEquals(AreaStatsTask(listOf(1, 4), CountDownLatch(1), listener), AreaStatsTask(listOf(2, 3), CountDownLatch(1), listener))
    }
}
