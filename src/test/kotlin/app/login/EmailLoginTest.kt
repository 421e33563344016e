package app.login

import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailLoginTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun homesLoginBoxLogsInByEmailAfterAWrongPasswordShowsTheServersError() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Log in")
        main.tap("Continue with email")
        main.type(R.id.email_edit_text, "alex@example.com")
        main.tap("Continue")
        idleUntil { main.screen.findViewById<android.view.View>(R.id.password_edit_text)?.isShown == true }

        main.type(R.id.password_edit_text, "wrong")
        main.tap("Log in")
        idleUntil { dialog() != null }
        assertEquals(listOf("Error", "The password is incorrect.", "OK"), dialog()!!.screen.texts())
        dialog()!!.screen.tap("OK")
        assertNull(AppPreferences.user)

        main.type(R.id.password_edit_text, "granite-hollow")
        main.tap("Log in")
        idleUntil { AppPreferences.user != null }
        assertEquals("alex@example.com", AppPreferences.user!!.email)
    }
}
