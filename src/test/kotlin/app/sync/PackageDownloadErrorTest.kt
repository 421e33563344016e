package app.sync

import app.api.ApiClient
import app.core.RealmProvider
import app.packages.DownloadState
import app.packages.InstallInfo
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class PackageDownloadErrorTest {
    private var server = StandInServer(port = 0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun aFailedDownloadEndsInTheErrorStateAndATapRetriesIt() {
        val port = server.start()
        System.setProperty(ApiClient.API_URL_PROPERTY, server.url)
        val main = startNearGraniteHollow()
        server.stop()

        tapPackage(main, "Granite Hollow")
        idleUntil { InstallInfo.downloadStateOf(granite()) == DownloadState.Errored }
        assertEquals(DownloadState.Errored, InstallInfo.downloadStateOf(granite()))

        server = StandInServer(port = port).also { it.start() }
        tapPackage(main, "Granite Hollow")
        idleUntil { granite().installDate != null }
        assertNotNull(granite().installDate)
        RealmProvider.openMainRealm(AppServices).use { assertEquals(6L, it.where(Route::class.java).count()) }
    }
}
