package app.sync

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.area.AreaController
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.home
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.model.Area
import com.raltaren.android.widget.SearchSlideShowView
import download.AreaDownloadPopup
import download.DownloadPopupController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Taps the caption of Home's slideshow, whose area's package isn't installed, and waits for the download popup; gives the slide. */
fun MainActivity.openSlideshowAreaPopup(): SearchSlideShowView.SlideShowPhoto {
    val slideShow = findViewById<SearchSlideShowView>(R.id.search_slide_show_view)
    // The slideshow must have a current photo before its caption can be tapped.
    idleUntil { slideShow.currentPhoto != null }
    // The slide is kept now, because the slideshow may move on while the popup is open.
    val photo = slideShow.currentPhoto!!
    findViewById<View>(R.id.caption_view).performClick()
    // The popup counts as open once its download button is shown.
    idleUntil { findViewById<View>(R.id.download_photos_button)?.isShown == true }
    return photo
}

@RunWith(RobolectricTestRunner::class)
class DownloadPopupTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theSlideshowAreaOfAPackageNotInstalledDownloadsThroughThePopupAndContinuesToIt() {
        val main = startFromSplash()
        val photo = main.openSlideshowAreaPopup()

        val download = main.findViewById<TextView>(R.id.download_photos_button)
        // Only the start of the label is checked; what follows "Download " is not.
        assertTrue(download.text.startsWith("Download "))
        download.performClick()
        val done = { main.findViewById<TextView>(R.id.es_button) }
        // The finished popup offers to continue to the slide's area by its title.
        idleUntil { done().isShown && done().text == "Continue to ${photo.title}" }
        assertEquals("Download complete.", main.findViewById<TextView>(R.id.es_message_text_view).text)
        // The downloaded package put the area into the main realm under the slide's id and title.
        RealmProvider.openMainRealm(AppServices).use { realm ->
            assertEquals(photo.title, realm.where(Area::class.java).equalTo("id", photo.id).findFirst()!!.title)
        }

        done().performClick()
        // Continuing closes the popup, and no DownloadPopupController is left on the modal
        // backstack.
        idleUntil { main.appController!!.modalRouter.backstack.none { it.controller() is DownloadPopupController } }
        // The area opens on Home's own router, not as a modal.
        assertTrue(main.home().router.backstack.last().controller() is AreaController)
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadPopupRetryTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aRetryRightAfterAFailedDownloadEndsOnItsContinueButton() {
        val main = startFromSplash()
        main.openSlideshowAreaPopup()
        // A layout shown again while its fade-out runs, as a quick failure and retry do, stays shown.
        val popup = main.appController!!.modalRouter.backstack.map { it.controller() }.filterIsInstance<DownloadPopupController>().single()
            .childRouters.flatMap { it.backstack }.map { it.controller() }.filterIsInstance<AreaDownloadPopup>().single()
        popup.animateHide(popup.downloadLayout, true)
        // Showing again while the fade-out still runs must win over the fade-out.
        popup.animateShow(popup.downloadLayout, true)
        // One second lets both animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(popup.downloadLayout.isShown)
        server.stop()
        // A server that drops each request after a moment, so the download fails while it shows.
        val dropping = ServerSocket(server.port)
        val dropper = thread {
            // Each connection is held for 300 ms and then closed with linger 0, which resets it
            // and fails the request. runCatching swallows the error accept throws once the socket
            // is closed, and the loop then ends.
            while (!dropping.isClosed) runCatching { dropping.accept().use { it.setSoLinger(true, 0); Thread.sleep(300) } }
        }

        main.findViewById<View>(R.id.download_photos_button).performClick()
        val button = { main.findViewById<TextView>(R.id.es_button) }
        idleUntil { button().isShown && button().text == "Retry" }
        // The dropping socket is closed and its thread joined before the server restarts on the
        // same port.
        dropping.close()
        dropper.join()
        server.restart()
        button().performClick() // before the fades of the failure have ended
        idleUntil { button().text.startsWith("Continue to ") }
        // One second lets the fades of the failure finish; the Continue button must still be shown
        // after them.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(button().isShown)
    }
}
