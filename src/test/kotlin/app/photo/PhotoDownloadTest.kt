/*
 * Checks offline photo downloads in Robolectric. An area's photos are downloaded, its download
 * date is read from the main realm, and the area and any stray photos are listed and deleted on
 * the photo storage screen. A third test seeds the realm and the stored version code as an older
 * build would leave them. It then starts the splash screen and expects a dialog asking for the
 * moved photos to be downloaded again.
 */
package app.photo

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.RealmProvider
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.SplashActivity
import com.raltaren.android.activity.backToHome
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.R
import com.raltaren.android.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Gives the area's photo download date, or null when its photos are not downloaded. The !! fails
 * the test if the area is not in the main realm.
 */
private fun downloaded(id: Int) = RealmProvider.openMainRealm(AppServices).use {
    it.where(Area::class.java).equalTo("id", id).findFirst()!!.downloadPhotosDate
}

/** Downloads the open area's photos from its screen, to Done. */
private fun MainActivity.downloadPhotos() = also {
    tap("Download photos")
    // The button's label carries the number of photos that will be downloaded.
    tap("Download 4 photos")
    idleUntil { screen.find("Photos downloaded.").isShown }
    tap("Done")
}

@RunWith(RobolectricTestRunner::class)
class PhotoDownloadTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun anAreasPhotosDownloadForOfflineUseShowOnTheStorageScreenAndAreDeleted() {
        val main = openGraniteHollow().downloadPhotos()
        // Area 1 is Granite Hollow, the area that was downloaded.
        assertNotNull(downloaded(1))

        // The photo storage screen, from Home's settings, lists the area and deletes its photos.
        main.backToHome()
        main.tap("Settings")
        main.tap("Manage photo storage")
        idleUntil { "Granite Hollow" in main.texts() }
        // Only Granite Hollow is listed, so the only delete button is its own.
        main.tap(R.id.delete_button)
        // Deleting clears the area's download date in the realm.
        idleUntil { downloaded(1) == null }
        main.screen.find("No downloaded photos.")
    }
}

@RunWith(RobolectricTestRunner::class)
class PhotoStorageOtherTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun cachedPhotosOfNoListedAreaAreDeletedAsOtherPhotos() {
        val main = openGraniteHollow().downloadPhotos()
        // Only Sunset Wall keeps a download date, so Dragon Egg's photo belongs to no listed area.
        RealmProvider.openMainRealm(AppServices).use { realm ->
            realm.beginTransaction()
            // Granite Hollow loses its date and Sunset Wall, id 13, gets one. The cached photos
            // stay on disk.
            realm.where(Area::class.java).equalTo("id", 1).findFirst()!!.downloadPhotosDate = null
            realm.where(Area::class.java).equalTo("id", 13).findFirst()!!.downloadPhotosDate = Date()
            realm.commitTransaction()
        }

        main.backToHome()
        main.tap("Settings")
        main.tap("Manage photo storage")
        idleUntil { "Other photos" in main.texts() }
        // Several rows each have a delete button, so the loop climbs from the label to the
        // RecyclerView's direct child, its row. Only that row's button is clicked.
        var row: View = main.screen.find("Other photos")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.delete_button).performClick()
        idleUntil { "Other photos" !in main.texts() }
        // The area that keeps a date is still listed, named by its area chain.
        assertTrue("Granite Hollow > Sunset Wall" in main.texts())
    }
}

@RunWith(RobolectricTestRunner::class)
class PhotoMigrationTest {
    @Test
    fun anUpgradeFromBefore122AsksToDownloadTheMovedPhotosAgainThenGoesOn() {
        // Left by build 100: photos downloaded for Granite Hollow, and so for its sub-area.
        AppPreferences.setStoredVersionCode(App.sharedApp, 100)
        RealmProvider.openMainRealm(AppServices).use { realm ->
            realm.beginTransaction()
            // copyToRealmOrUpdate returns the managed object, which the sub-area then uses as its
            // parentArea.
            val root = realm.copyToRealmOrUpdate(Area().apply { id = 1; title = "Granite Hollow"; downloadPhotosDate = Date() })
            realm.copyToRealmOrUpdate(Area().apply { id = 13; title = "Sunset Wall"; parentArea = root; downloadPhotosDate = Date() })
            realm.commitTransaction()
        }
        shadowOf(App.sharedApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup runs the splash through create, start and resume, which starts its checks on
        // launch.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        idleUntil { dialog() != null }
        // Both areas had a date, but the dialog names only the root area.
        assertEquals(listOf("Photos moved", "Download photos again for these areas:\nGranite Hollow", "OK"), dialog()!!.screen.texts())
        // The sub-area's date must lie more than 300 days back, so it counts as due for an update.
        // The L keeps the product, 25,920,000,000 ms, in Long; in Int it would overflow.
        assertTrue(downloaded(13)!!.before(Date(System.currentTimeMillis() - 300L * 24 * 3600 * 1000))) // due for an update
        dialog()!!.screen.tap("OK")
        // After OK, the splash goes on to MainActivity.
        idleUntil { shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }
}
