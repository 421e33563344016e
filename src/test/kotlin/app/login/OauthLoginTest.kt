/*
 * Tests logins that leave the app: through an OAuth provider by way of AppAuth, through Facebook,
 * and connecting a logged-in account by deep link. installBrowser registers a browsable activity,
 * so AppAuth has a browser to open. signInAtTheProvider then acts as that browser. It takes
 * AppAuth's started intent, requests the authorization URL from the server without following
 * redirects, and hands the redirect back as the activity result. startLoginByEmail brings the app
 * to the point where the server, given the email, decides which login follows.
 */
package app.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.view.View
import app.sync.StandInServerRule
import app.sync.idleUntil
import com.raltaren.android.App
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.activity.dialog
import com.raltaren.android.activity.find
import com.raltaren.android.activity.screen
import com.raltaren.android.activity.startFromSplash
import com.raltaren.android.activity.tap
import com.raltaren.android.activity.texts
import com.raltaren.android.activity.type
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** The device's browser, which AppAuth opens the provider's sign-in page in. */
fun installBrowser() {
    val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
    val packages = shadowOf(App.sharedApp.packageManager)
    // Installs a package with a signature and application info, then gives it an activity whose
    // filter accepts browsable http and https views, so a web page intent can resolve to it.
    packages.installPackage(PackageInfo().apply {
        packageName = browser.packageName
        versionName = "1"
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature("01"))
        applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
    })
    packages.addActivityIfNotPresent(browser)
    packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
        addDataScheme("https")
    })
}

/** The browser's part: opens the authorization page AppAuth was asked for (signing in as [account] where given) and hands its redirect back to the app. */
fun MainActivity.signInAtTheProvider(account: String? = null) {
    var started: ShadowActivity.IntentForResult? = null
    idleUntil {
        // Each pass takes the next activity started for a result. One without an authRequest extra
        // is consumed and ends the pass, as an empty queue does, and idleUntil retries until a
        // matching intent arrives.
        while (started == null) started = shadowOf(this).nextStartedActivityForResult?.takeIf { it.intent.hasExtra("authRequest") } ?: break
        started != null
    }
    val request = AuthorizationRequest.jsonDeserialize(started!!.intent.getStringExtra("authRequest")!!)
    // With an account given, the login_hint value is replaced by the encoded account, so the
    // provider signs in that user. Without one the request URI is used unchanged.
    val uri = request.toUri().toString().let { uri -> account?.let { uri.replace(Regex("login_hint=[^&]*"), "login_hint=" + Uri.encode(it)) } ?: uri }
    val page = URL(uri).openConnection() as HttpURLConnection
    // Redirects are not followed, so the Location header, the provider's redirect back to the app,
    // can be read directly.
    page.instanceFollowRedirects = false
    val redirect = Uri.parse(page.getHeaderField("Location"))
    // AppAuth builds the response from the redirect URI's parameters, checked against the original
    // request.
    val response = AuthorizationResponse.Builder(request).fromUri(redirect).build()
    // Delivering the result to the activity completes AppAuth's flow as a returning browser would.
    shadowOf(this).receiveResult(started!!.intent, Activity.RESULT_OK, response.toIntent())
}

/** Home, with a browser on the device, and a login by email begun with this address. */
fun startLoginByEmail(email: String): MainActivity {
    installBrowser()
    val main = startFromSplash()
    main.tap("OK") // What's new
    main.tap("Log in")
    main.tap("Continue with email")
    main.type(R.id.email_edit_text, email)
    main.tap("Continue")
    return main
}

@RunWith(RobolectricTestRunner::class)
class OauthLoginTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun anEmailOfAnOnxAccountLogsInThroughTheOauthProvider() {
        val main = startLoginByEmail("dana@example.com") // the server: "login with onx"
        main.signInAtTheProvider()
        // The login finishes asynchronously after the redirect, so the test waits for a stored
        // user.
        idleUntil { AppPreferences.user != null }
        assertEquals("dana@example.com", AppPreferences.user!!.email)
    }
}

// One class per test: the app keeps its realms and scopes for the JVM's lifetime.
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun facebookLoginCreatesTheUserOnTheServer() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Log in")
        main.tap("Continue with Facebook")
        idleUntil { main.screen.findViewById<View>(R.id.agreeButton)?.isShown == true } // a new account agrees to the privacy policy
        main.tap(R.id.agreeButton)
        idleUntil { AppPreferences.user != null }
        // The server's record for the new user's email must carry the same id and a Facebook id.
        val account = server.account(AppPreferences.user!!.email)!!
        // The server's id is read as an int and widened to Long to compare with the profile's id.
        assertEquals(AppPreferences.user!!.id, account.getInt("id").toLong())
        assertTrue(account.has("fbId"))
    }
}

@RunWith(RobolectricTestRunner::class)
class OnxAccountExistsTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun anOnxSignInOfAnExistingAccountStaysConnectedAfterItsEmailLogin() {
        val main = startLoginByEmail("nobody@example.com") // no account: the onX sign-in opens
        main.signInAtTheProvider("alex@example.com") // where the user signs in as Alex
        // The provider's account matches an existing account's email, so the app asks for that
        // account's email login to connect the two.
        idleUntil { "An account already exists for alex@example.com. Log in to connect it." in main.texts() }
        main.logInByEmail()
        idleUntil { "To-dos" in main.texts() } // the profile, opened after the login
        // After the email login the stored profile carries an onxId, so the connection survived
        // the login.
        assertNotNull(AppPreferences.user!!.onxId)
    }
}

@RunWith(RobolectricTestRunner::class)
class FacebookLoginErrorTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aFailedFacebookLoginLeavesTheLoginButtonsAfterItsError() {
        val main = startFromSplash()
        main.tap("OK") // What's new
        main.tap("Log in")
        // Stopping the server before the tap makes the Facebook login fail with an error dialog.
        server.stop()
        main.tap("Continue with Facebook")
        idleUntil { dialog() != null }
        dialog()!!.onBackPressed() // the error dismissed without its OK
        // Idling the main looper for a second lets delayed work after the dismissal run before the
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The login buttons must still be there after the error.
        main.screen.find("Continue with Facebook")
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectAccountTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun aLinkConnectsTheLoggedInAccountToAnOnxAccount() {
        installBrowser()
        val home = startFromSplash()
        home.tap("OK") // What's new
        home.tap("Log in")
        home.logInByEmail()
        idleUntil { AppPreferences.user != null }

        // A second start opens a new activity with the link, while the login from the first
        // persists in AppPreferences.
        val main = startFromSplash("raltaren://connectAccountToOnx") // the link, opened from elsewhere
        main.signInAtTheProvider()
        idleUntil { AppPreferences.user?.onxId != null }
        // onx-test is the account the provider returns when signInAtTheProvider is given no
        // account.
        assertEquals("onx-test", server.account("alex@example.com")!!.getString("onxId")) // the provider's default account
    }
}
