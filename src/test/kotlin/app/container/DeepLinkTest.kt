/*
 * Starts the app from the splash screen with a deep link in two cases. A route link with a package
 * parameter first offers that package's download and then opens route 1101. An area link to an id
 * not downloaded shows a dialog that closes on Dismiss. Each case has its own class.
 */
package app.container

import android.view.View
import app.route.RouteDetailController
import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.R
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aRouteLinkOffersItsPackageThenOpensTheRoute() {
        // The package parameter names package 1, which the app offers for download before it can
        // show route 1101.
        val main = startFromSplash("raltaren://route/1101?package=1")
        main.tap("OK") // What's new
        main.tap(R.id.download_photos_button)
        idleUntil { main.screen.findViewById<View>(R.id.es_button)?.isShown == true }
        main.tap(R.id.es_button)
        idleUntil { (main.top as? RouteDetailController)?.routeId == 1101 }
    }
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class DeepLinkNotFoundTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aLinkToAnAreaNotDownloadedShowsADialogThatDismisses() {
        startFromSplash("raltaren://area/424242")
        idleUntil { dialog() != null }
        // Only the first and last texts are compared, the title and the button, so the message
        // between them is not pinned.
        assertEquals(listOf("Not found", "Dismiss"), dialog()!!.screen.texts().let { listOf(it.first(), it.last()) })
        dialog()!!.screen.tap("Dismiss")
        // Tapping Dismiss must close the dialog outright.
        assertNull(dialog())
    }
}
