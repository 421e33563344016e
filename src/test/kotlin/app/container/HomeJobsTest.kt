/*
 * Tests jobs the app runs from start and home against the server rule. These are the forum's
 * signed login URL, forcing a re-login and terms acceptance for a stored user without accepted
 * terms, showing what's new once after an upgrade, and asking a logged-out user with unsynced
 * to-dos to log in. Tests that need earlier state write it to AppPreferences or the user realm
 * before startFromSplash, so the app meets it on launch.
 */
package app.container

import android.webkit.WebView
import app.api.UserProfile
import app.core.RealmProvider
import app.login.ProfileController
import app.login.logInAndConfirm
import app.login.logInByEmail
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.whatsnew.WhatsNewController
import browser.ForumController
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.shown
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
import com.raltaren.android.model.RouteTodo
import com.raltaren.android.model.UserRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import units.Signer

@RunWith(RobolectricTestRunner::class)
class ForumTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theForumOpensAfterLoginWithTheUsersSignedUrl() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Forum")
        main.logInByEmail()
        idleUntil { main.top is ForumController }
        // Robolectric's WebView shadow keeps the last URL loaded, which is parsed here to check
        // its path and query.
        val url = android.net.Uri.parse(shadowOf(main.screen.shown(WebView::class.java)!!).lastLoadedUrl)
        assertEquals("/forum", url.path)
        assertEquals("alex@example.com", url.getQueryParameter("email"))
        // The s parameter is recomputed with Signer over the email followed by the salt string, so
        // the test follows Signer rather than a fixed value.
        assertEquals(Signer.sign("alex@example.comSIGNATURE_SALT"), url.getQueryParameter("s"))
        assertEquals("1", url.getQueryParameter("userId"))
    }
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class TermsTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aLoggedInUserWithNoAcceptedTermsLogsInAgainAndAcceptsThem() {
        // Left by an earlier version: a logged-in user and no terms on record.
        AppPreferences.user = UserProfile(5, "erin@example.com", "Erin", "Park", null, false, 1609459200, 8, false, null)
        val main = startFromSplash()
        idleUntil { dialog()?.screen?.texts()?.contains("Log in") == true }
        // On start the app drops the stored user before showing the Log in dialog, so the user has
        // to log in again.
        assertNull(AppPreferences.user)
        dialog()!!.screen.tap("Log in")
        main.logInByEmail(email = "erin@example.com", password = "boulder-garden")
        idleUntil { main.screen.findViewById<android.view.View>(R.id.agreeButton)?.isShown == true }
        main.tap(R.id.agreeButton)
        idleUntil { AppPreferences.user != null }
        // Agreeing records the terms version, expected here to be 25.17.0.
        assertEquals("25.17.0", AppPreferences.termsAgreedVersion)
    }
}

@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * What's new shows as a modal, so it is looked for on the modal router's backstack.
     */
    private fun MainActivity.showsWhatsNew() = appController!!.modalRouter.backstack.any { it.controller() is WhatsNewController }

    @Test
    fun whatsNewShowsOnceAfterAnUpgrade() {
        // A stored version code of 100 and a what's-new build number of 1 make this start count as
        // an upgrade.
        AppPreferences.setStoredVersionCode(App.sharedApp, 100)
        AppPreferences.whatsNewBuildNumber = 1 // seen in an earlier version
        val main = startFromSplash()
        idleUntil { main.showsWhatsNew() }
        main.tap("OK")
        main.tap("Settings")
        // Leaving Settings returns to home, which must not show what's new a second time.
        main.onBackPressed()
        idleUntil { main.top is HomeController }
        assertFalse(main.showsWhatsNew())
    }
}

@RunWith(RobolectricTestRunner::class)
class PendingItemsTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun unsyncedItemsOfALoggedOutUserAskForALoginThatSyncsThemAndOpensTheProfile() {
        // Left by an earlier version: a to-do that never reached the server, and nobody logged in.
        RealmProvider.openUserRealm(AppServices).use { realm ->
            realm.beginTransaction()
            // The to-do is copied into the realm first, so the UserRoute can point at the managed
            // copy within the same transaction.
            val todo = realm.copyToRealm(RouteTodo().apply { routeId = 1101 })
            realm.copyToRealmOrUpdate(UserRoute().apply {
                id = 1101; packageId = 1; title = "Sunset Arete"; parents = "Granite Hollow,Sunset Wall"; parentIds = "1,13"; this.todo = todo
            })
            realm.commitTransaction()
        }
        val main = startFromSplash()
        idleUntil { dialog()?.screen?.texts()?.contains("Unsynced changes") == true }
        dialog()!!.screen.tap("Log in")
        main.logInAndConfirm()

        // Polls the server's received to-dos until they are exactly route 1101, which shows that
        // the login uploaded the pending item.
        idleUntil { server.items("todos").map { it.getInt("routeId") } == listOf(1101) }
        // After the sync the app is on the profile, where the route shows by its title.
        assertTrue(main.top is ProfileController)
        main.screen.find("Sunset Arete")
    }
}
