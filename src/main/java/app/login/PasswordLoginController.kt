/*
 * Drives an email-and-password sign-in screen. The email arrives in the args and is shown
 * read-only. submitLogin switches to the loading mode and hands the API call to a background
 * executor. login then posts back to the UI thread to leave loading mode and either finish the
 * sign-in or show an error.
 */
package app.login

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import analytics.LoginProvider
import app.api.UserProfile
import app.auth.TrackedScreen
import app.common.KeyboardUtils
import app.core.AnalyticsScreen
import logging.Logger
import com.jakewharton.rxbinding2.widget.RxTextView
import com.raltaren.android.AppServices
import com.raltaren.android.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.daldetra.aputils.api.ApiError
import units.BundleBuilder

class PasswordLoginController : AbstractLoginController {

    companion object Factory {
        fun newInstance(email: String): PasswordLoginController {
            return PasswordLoginController(BundleBuilder(Bundle()).putString("EMAIL", email).build())
        }
    }

    /**
     * Read once at construction; null when the args hold no EMAIL entry.
     */
    private val email: String? = args.getString("EMAIL")

    constructor() : super()

    constructor(args: Bundle) : super(args)

    override fun onAttach(view: View) {
        super.onAttach(view)

        emailEditText.isEnabled = false
        Logger.debug("MORGAN onAttach email from args=" + args.getString("EMAIL"))
        if (email != null) {
            emailEditText.setText(email)
        }
        loginButton.isEnabled = false
        // Login stays disabled until the password is non-empty. While it is non-empty, the
        // next-focus target is the sign-in button; while it is empty, the target is the help
        // button.
        subscription = RxTextView.textChanges(passEditText).subscribe { t: CharSequence ->
            loginButton.isEnabled = t.isNotEmpty()
            passEditText.nextFocusDownId = if (t.isNotEmpty()) R.id.sign_in_button else R.id.password_help_button
        }

        // Give the view a moment before focusing the password field and showing the keyboard
        launch {
            delay(100)
            // The keyboard opens only if focus was actually taken and an activity is still
            // attached.
            if (passEditText.requestFocus()) {
                activity?.let {
                    KeyboardUtils.showKeyboard(it, passEditText)
                }
            }
        }
    }

    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.PasswordLogin
    }

    /**
     * Runs on the executor thread because the API returns its profile synchronously. All view work
     * is posted with runOnUiThread, so nothing happens on screen once the activity is gone.
     */
    fun login(username: String, password: String) {
        try {
            val profile: UserProfile = AppServices.createApi().login(username, password) // get a UserProfile or throw exception
            activity?.runOnUiThread {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(emailEditText.windowToken, 0)
                imm.hideSoftInputFromWindow(passEditText.windowToken, 0)
                updateMode(BaseLoginController.LoginMode.Normal, true)
                handleLoggedIn(profile, LoginProvider.EMAIL)
            }
        } catch (e: Exception) {
            Logger.error(e, "Error logging in")
            activity?.runOnUiThread {
                updateMode(BaseLoginController.LoginMode.Normal, true)
                // An ApiError passes its details into the message; any other exception gets the
                // generic error.
                if (e is ApiError) {
                    showLoginError(e.details)
                } else {
                    showLoginError()
                }
            }
        }
    }

    override fun submitLogin(): Boolean {
        val username = emailEditText.text.toString()
        val password = passEditText.text.toString()
        // Returns false without starting anything when either field is empty, such as a blank
        // password.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            updateMode(BaseLoginController.LoginMode.Loading, true)
            executor.submit { login(username, password) }
            return true
        }
        return false
    }
}
