/*
 * Stops the test server before tapping Granite Hollow, so the download fails and the package's
 * download state settles on Errored. It then restarts the server and taps again, and the retry
 * must complete a full install with the same six routes as an ordinary install.
 */
package app.sync

import app.core.RealmProvider
import app.packages.DownloadState
import app.packages.InstallInfo
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageDownloadErrorTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aFailedDownloadEndsInTheErrorStateAndATapRetriesIt() {
        val main = startNearGraniteHollow()
        server.stop()

        tapPackage(main, "Granite Hollow")
        idleUntil { InstallInfo.downloadStateOf(granite()) == DownloadState.Errored }
        assertEquals(DownloadState.Errored, InstallInfo.downloadStateOf(granite()))

        // restart() reuses the port chosen in the rule's before(), so the API URL property set
        // there still points at the new server.
        server.restart()
        tapPackage(main, "Granite Hollow")
        idleUntil { granite().installDate != null }
        assertNotNull(granite().installDate)
        RealmProvider.openMainRealm(AppServices).use { assertEquals(6L, it.where(Route::class.java).count()) }
    }
}
