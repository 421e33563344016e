/*
 * Provides email login helpers for the UI tests and tests the email login. A wrong password shows
 * the server's error in a dialog and the right one then logs in. A login status observable also
 * delivers a profile with a null avatar to each subscriber. logInByEmail types the email, waits
 * for the password field and submits. logInAndConfirm waits for the success dialog as well and
 * taps its OK.
 */
package app.login

import android.view.View
import app.api.UserProfile
import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

/** On the login screen: logs in by email, as Alex Stone (the stand-in's account with a password) unless told. */
fun MainActivity.logInByEmail(email: String = "alex@example.com", password: String = "granite-hollow") {
    tap("Continue with email")
    type(R.id.email_edit_text, email)
    tap("Continue")
    // The password field only shows once the email step has been answered, so the helper waits for
    // it before typing.
    idleUntil { screen.findViewById<View>(R.id.password_edit_text)?.isShown == true }
    type(R.id.password_edit_text, password)
    tap("Log in")
}

/** On the login screen: logs in by email as Alex Stone and taps OK on the login's success dialog. */
fun MainActivity.logInAndConfirm() {
    logInByEmail()
    // Both the stored user and the dialog's text are awaited, so the OK tapped belongs to the
    // login's success dialog.
    idleUntil { AppPreferences.user != null && dialog()?.screen?.texts()?.contains("You are now logged in.") == true }
    dialog()!!.screen.tap("OK")
}

@RunWith(RobolectricTestRunner::class)
class EmailLoginTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun homesLoginBoxLogsInByEmailAfterAWrongPasswordShowsTheServersError() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Log in")
        main.logInByEmail(password = "wrong")
        idleUntil { dialog() != null }
        // The dialog holds exactly a title, the server's message and one button.
        assertEquals(listOf("Error", "The password is incorrect.", "OK"), dialog()!!.screen.texts())
        dialog()!!.screen.tap("OK")
        assertNull(AppPreferences.user)

        // The login screen stays open after the error, so only the password is retyped.
        main.type(R.id.password_edit_text, "granite-hollow")
        main.tap("Log in")
        idleUntil { AppPreferences.user != null }
        assertEquals("alex@example.com", AppPreferences.user!!.email)
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginStatusTest {
    @Test
    fun aProfileWithANullAvatarReachesEverySubscriberThoughOneStopsOnTheWay() {
        // take(1) completes its subscriber after one value while always stays subscribed, and each
        // must receive exactly one value.
        val once = AppPreferences.observeLoginStatus().take(1).test()
        val always = AppPreferences.observeLoginStatus().test()
        // avatar is JSON null, which fromJson must turn into a null avatarUrl.
        val alex = UserProfile.fromJson(JSONObject("""{"id": 1, "firstName": "Alex", "lastName": "Stone", "email": "alex@example.com", "avatar": null}"""))
        assertNull(alex.avatarUrl)

        AppPreferences.user = alex
        once.assertValueCount(1)
        always.assertValueCount(1)
    }
}
