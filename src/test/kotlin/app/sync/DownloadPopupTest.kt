package app.sync

import android.view.View
import android.widget.TextView
import app.area.AreaController
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.home
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.model.Area
import com.raltaren.android.widget.SearchSlideShowView
import download.DownloadPopupController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadPopupTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theSlideshowAreaOfAPackageNotInstalledDownloadsThroughThePopupAndContinuesToIt() {
        val main = startFromSplash()
        val slideShow = main.findViewById<SearchSlideShowView>(R.id.search_slide_show_view)
        idleUntil { slideShow.currentPhoto != null }
        val photo = slideShow.currentPhoto!!
        main.findViewById<View>(R.id.caption_view).performClick()
        idleUntil { main.findViewById<View>(R.id.download_photos_button)?.isShown == true }

        val download = main.findViewById<TextView>(R.id.download_photos_button)
        assertTrue(download.text.startsWith("Download "))
        download.performClick()
        val done = { main.findViewById<TextView>(R.id.es_button) }
        idleUntil { done().isShown && done().text == "Continue to ${photo.title}" }
        assertEquals("Download complete.", main.findViewById<TextView>(R.id.es_message_text_view).text)
        RealmProvider.openMainRealm(AppServices).use { realm ->
            assertEquals(photo.title, realm.where(Area::class.java).equalTo("id", photo.id).findFirst()!!.title)
        }

        done().performClick()
        idleUntil { main.appController!!.modalRouter.backstack.none { it.controller() is DownloadPopupController } }
        assertTrue(main.home().router.backstack.last().controller() is AreaController)
    }
}
