/*
 * Drives the first, email-only step of login. submitLogin probes the account with a login call
 * that is expected to fail. checkLoginType then uses the ApiError message to start launchOnxLogin,
 * push PasswordLoginController, or show an error on the main thread. onAttach sets up the
 * single-field form.
 */
package app.login

import com.jakewharton.rxbinding2.widget.RxTextView
import android.content.Intent
import android.view.View
import app.auth.TrackedScreen
import app.common.KeyboardUtils
import app.core.AnalyticsScreen
import logging.Logger
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.AutoTransitionChangeHandler
import com.raltaren.android.AppServices
import com.raltaren.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.aputils.api.ApiError

class EmailLoginController :
    AbstractLoginController() {

    /**
     * Runs on Dispatchers.IO from submitLogin, so each navigation and error step below is wrapped
     * in withContext(Dispatchers.Main).
     */
    private suspend fun checkLoginType(email: String) {
        try {
            // A successful return is not treated as a login: it is only logged, and the form
            // returns to Normal mode without navigating.
            val user = AppServices.createApi().login(email, "0")
            Logger.debug("checkLoginType: login should fail here, but it returned user=$user")
            updateModeMain(LoginMode.Normal, true)
        } catch (e: Exception) {
            // Resetting first ends the Loading state from submitLogin on every failure path.
            updateModeMain(LoginMode.Normal, true)
            if (e is ApiError) {
                // Matching is on exact message text; any message not listed falls through to the
                // error path below.
                val handled = when (e.message) {
                    "account does not exist" -> {
                        withContext(Dispatchers.Main) { launchOnxLogin(email) }
                        true
                    }
                    "login with onx" -> {
                        withContext(Dispatchers.Main) { launchOnxLogin(email) }
                        true
                    }
                    "incorrect password" -> {
                        withContext(Dispatchers.Main) { openPasswordLogin(email) }
                        true
                    }
                    else -> false
                }
                if (!handled) {
                    Logger.error(e, "Error checking account status")
                    showLoginError(e)
                }
            } else {
                Logger.error(e, "Error checking account status")
                showLoginError(e)
            }
        }
    }

    /**
     * For an ApiError this calls the String overload with its details; for any other exception it
     * shows a generic message.
     */
    private suspend fun showLoginError(e: Exception) {
        withContext(Dispatchers.Main) {
            if (e is ApiError) {
                showLoginError(e.details)
            } else {
                showLoginError("Error logging in. Please try again")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 79 with non-null data reaches handleOauthResult.
        if (requestCode == 79 && data != null) {
            handleOauthResult(data)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        passEditText.visibility = View.GONE
        loginButton.setText(R.string.login_continue)
        loginButton.isEnabled = false
        // With an empty email, login stays disabled and focus moves down to the help button
        // instead of sign-in.
        subscription = RxTextView.textChanges(emailEditText).subscribe { text ->
            loginButton.isEnabled = text.isNotEmpty()
            emailEditText.nextFocusDownId =
                    if (text.isNotEmpty()) R.id.sign_in_button else R.id.password_help_button
        }
        launch {
            // The keyboard appears only if focus is granted after the 100 ms delay and the
            // activity still exists.
            delay(100L)
            if (emailEditText.requestFocus()) {
                activity?.let {
                    KeyboardUtils.showKeyboard(it, emailEditText)
                }
            }
        }
    }

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.EmailLogin

    override fun submitLogin(): Boolean {
        updateMode(LoginMode.Loading, true)
        // Returns true at once; the outcome arrives later through checkLoginType.
        launch(Dispatchers.IO) {
            val email = emailEditText.text.toString()
            checkLoginType(email)
        }
        return true
    }

    fun openPasswordLogin(email: String) {
        try {
            val passwordLoginController = PasswordLoginController.Factory.newInstance(email)
            router
                .pushController(RouterTransaction.with(passwordLoginController).pushChangeHandler(AutoTransitionChangeHandler()).popChangeHandler(AutoTransitionChangeHandler()))
        } catch (e: IllegalStateException) {
            Logger.error(e)
        }
    }
}
