/*
 * Runs the settings screen in Robolectric against StandInServerRule. The first test picks French
 * rock grades and metric units, then opens Sunset Arete and checks that its grade and height use
 * those systems. The second scrolls settings down to the Account row, logs in from there, and
 * checks the app comes back to settings logged in.
 */
package app.settings

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.login.logInAndConfirm
import app.route.RouteDetailController
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.installGraniteHollow
import app.sync.tapPackage
import com.raltaren.android.R
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsGradeTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theRouteShowsItsGradeAndHeightInTheSystemsChosenInSettings() {
        val main = installGraniteHollow()
        main.tap("OK") // What's new
        main.tap("Settings")
        idleUntil { "Rock grades" in main.texts() }
        main.tap("Rock grades")
        // Both choices are made on the rock grades screen before going back, so the route opened
        // next reads them.
        main.tap("French")
        main.tap("Metric")
        main.onBackPressed()

        // The package is opened from Home after the settings change. The route is loaded only once
        // the units are set.
        tapPackage(main, "Granite Hollow")
        // Dismisses the first-visit notice so the route list can be tapped.
        main.tap("Got it")
        main.tap("Sunset Arete")
        idleUntil { main.top is RouteDetailController }
        main.screen.find("6a") // 5.10a in French grades
        main.screen.find("5.10a • 1 pitch • 24m") // the route's own grade text, its 80 feet in metres
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsLoginTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun settingsAccountRowLogsInAndReturnsToSettings() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Settings")
        // A RecyclerView lays out only the rows in view, so it is scrolled 2000 px down until the
        // Account row and its login button exist.
        main.screen.shown(RecyclerView::class.java) { it.id == R.id.settings_recyclerView }!!.scrollBy(0, 2000) // down to Account
        main.tap(R.id.login_button)
        main.logInAndConfirm()

        // The row now offers a log-out for the account just used.
        main.screen.find("Log out alex@example.com")
        // No EditText is left on screen.
        assertNull(main.screen.shown(EditText::class.java)) // the email and password steps are closed
    }
}
