/*
 * Follows one route's user data through a spell offline. A tick and a to-do are saved while the
 * API URL points nowhere reachable. Once the URL is restored and the activity pauses and resumes,
 * they sync to the server. They are wiped locally on logout and come back from the server after
 * logging in again by email.
 */
package app.sync2

import androidx.test.platform.app.InstrumentationRegistry
import app.api.ApiClient
import app.core.RealmProvider
import app.login.logInByEmail
import app.route.sunsetArete
import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.backToHome
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.model.UserRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDataSyncTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * Reduces UserRoute 1101 to [has a to-do, tick count], or to null when the user realm holds no
     * such record, as after logout; so listOf(true, 1) means exactly one to-do and one tick.
     */
    private fun userItems() = RealmProvider.openUserRealm(AppServices).use { realm ->
        realm.where(UserRoute::class.java).equalTo("id", 1101).findFirst()?.let { listOf(it.todo != null, it.ticks.size) }
    }

    @Test
    fun aToDoAndATickMadeOfflineReachTheServerAndComeBackAfterLoggingInAgain() {
        val main = sunsetArete("Tick") // logged in: the tick screen opens
        idleUntil { main.screen.findViewById<android.view.View>(R.id.pitches_text_view)?.isShown == true }

        // Keeps the URL the rule set so it can be put back after the offline part.
        val online = System.getProperty(ApiClient.API_URL_PROPERTY)
        System.setProperty(ApiClient.API_URL_PROPERTY, "http://127.0.0.1:9") // no network
        main.tap("Save") // the tick
        main.tap("To-do")
        idleUntil { userItems() == listOf(true, 1) }
        // The sum of both lists must be zero: neither item may reach the server while the URL is
        // unreachable.
        assertEquals(0, server.items("ticks").size + server.items("todos").size)

        System.setProperty(ApiClient.API_URL_PROPERTY, online) // back online: the user returns to the app
        // Pausing and then resuming the activity is what the test relies on to start the upload;
        // nothing else changes between the two waits.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        idleUntil { server.items("ticks").size == 1 && server.items("todos").size == 1 }

        main.backToHome()
        main.tap("Settings")
        // whole = false matches a text view that only contains "Log out" within a longer text.
        main.tap("Log out", whole = false)
        idleUntil { AppPreferences.user == null && userItems() == null } // logging out clears the user's items
        main.backToHome()
        // Opens the to-do and tick list from Home before logging in again; the items can only
        // return from the server, because logout emptied the local realm.
        main.tap(R.id.todo_tick_button)
        main.logInByEmail()
        idleUntil { userItems() == listOf(true, 1) }
    }
}
