package app.photo

import app.core.RealmProvider
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.AppServices
import com.raltaren.android.activity.backToHome
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.R
import com.raltaren.android.model.Area
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoDownloadTest {
    @get:Rule
    val server = StandInServerRule()

    private fun downloaded(id: Int) = RealmProvider.openMainRealm(AppServices).use {
        it.where(Area::class.java).equalTo("id", id).findFirst()!!.downloadPhotosDate
    }

    @Test
    fun anAreasPhotosDownloadForOfflineUseShowOnTheStorageScreenAndAreDeleted() {
        val main = openGraniteHollow()

        main.tap("Download photos")
        main.tap("Download 4 photos")
        idleUntil { main.screen.find("Photos downloaded.").isShown }
        assertNotNull(downloaded(1))
        main.tap("Done")

        // The photo storage screen, from Home's settings, lists the area and deletes its photos.
        main.backToHome()
        main.tap("Settings")
        main.tap("Manage photo storage")
        idleUntil { "Granite Hollow" in main.texts() }
        main.tap(R.id.delete_button)
        idleUntil { downloaded(1) == null }
        main.screen.find("No downloaded photos.")
    }
}
