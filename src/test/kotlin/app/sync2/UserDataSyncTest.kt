package app.sync2

import androidx.test.platform.app.InstrumentationRegistry
import app.api.ApiClient
import app.core.RealmProvider
import app.login.logInByEmail
import app.route.RouteController2
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.openGraniteHollow
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.top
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

    private fun sunsetArete() = RealmProvider.openUserRealm(AppServices).use { realm ->
        realm.where(UserRoute::class.java).equalTo("id", 1101).findFirst()?.let { listOf(it.todo != null, it.ticks.size) }
    }

    private fun MainActivity.home() {
        while (top !is app.container.HomeController) { onBackPressed(); idleUntil { true } }
    }

    @Test
    fun aToDoAndATickMadeOfflineReachTheServerAndComeBackAfterLoggingInAgain() {
        val main = openGraniteHollow()
        main.tap("Sunset Arete")
        idleUntil { main.top is RouteController2 }
        main.tap("Tick")
        main.logInByEmail()
        idleUntil { dialog() != null }
        dialog()!!.screen.tap("OK") // logged in: the tick screen opens
        idleUntil { main.screen.findViewById<android.view.View>(R.id.pitches_text_view)?.isShown == true }

        val online = System.getProperty(ApiClient.API_URL_PROPERTY)
        System.setProperty(ApiClient.API_URL_PROPERTY, "http://127.0.0.1:9") // no network
        main.tap("Save") // the tick
        main.tap("To-do")
        idleUntil { sunsetArete() == listOf(true, 1) }
        assertEquals(0, server.items("ticks").size + server.items("todos").size)

        System.setProperty(ApiClient.API_URL_PROPERTY, online) // back online: the user returns to the app
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        idleUntil { server.items("ticks").size == 1 && server.items("todos").size == 1 }

        main.home()
        main.tap("Settings")
        main.tap("Log out", whole = false)
        idleUntil { AppPreferences.user == null && sunsetArete() == null } // logging out clears the user's items
        main.home()
        main.tap(R.id.todo_tick_button)
        main.logInByEmail()
        idleUntil { sunsetArete() == listOf(true, 1) }
    }
}
