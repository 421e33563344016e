/*
 * Runs an external OAuth login inside a modal and closes the modal when it ends. The first time
 * the view is created, the controller shows the loading mode and registers for request code 101.
 * It then starts the flow through the activity's launcher on an IO coroutine. The reply comes back
 * through onActivityResult and is parsed in handleOauthIntent. The outcome is handed to
 * onxAuthenticator, whose callback stores credentials or reports errors, and every branch ends by
 * popping the modal.
 */
package app.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.ActivityLauncher
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import logging.Logger
import com.raltaren.android.AppPreferences
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.aputils.api.ApiError
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

class ConnectLoginController(args: Bundle) : BaseLoginController(args) {
    /**
     * Set on the first onViewCreated, so a recreated view does not start a second login flow.
     */
    private var launched = false
    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.Login

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
            title = "Connect Account",
            showBar = true,
            showHome = false,
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 matches the code registered and passed in launchOnxLogin; a result with a null
        // intent is ignored and nothing is dismissed.
        if (requestCode == 101 && data != null) {
            handleOauthIntent(data)
        }
    }

    private fun handleOauthIntent(intent: Intent) {
        try {
            val authResponse = AuthorizationResponse.fromIntent(intent)
            val authException = AuthorizationException.fromIntent(intent)

            // When neither a response nor an exception can be read, the intent is not an OAuth
            // reply, so the modal is closed at once without starting a coroutine.
            if (authResponse != null || authException != null) {
                launch(Dispatchers.IO) {
                    val authenticator = onxAuthenticator
                    if (authenticator == null) {
                        Logger.debug("onxAuthenticator null when handling oauth response")
                        dismissMain()
                    } else {
                        // Success needs both a response and a stored AppPreferences.user; a
                        // response with no stored user falls through to the final else branch.
                        authenticator.processOauthResponse(authResponse, authException) { response, exception ->
                            val profile = if (response != null) AppPreferences.user else null
                            if (response != null && profile != null) {
                                setCredentials(response)
                                tryConnectOnxCredentials(user = profile)
                                dismissMain()
                            } else if (exception != null) {
                                Logger.info("SAM 1 authException=" + exception)
                                // A user cancel or an OTHER request error only closes the modal;
                                // any other code also goes to handleOauthError.
                                when (exception.code) {
                                    AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code,
                                    AuthorizationException.AuthorizationRequestErrors.OTHER.code -> {
                                        dismissMain() // Non error, cancel.
                                    }
                                    else -> {
                                        dismissMain()
                                        handleOauthError(exception)
                                    }
                                }
                            } else {
                                // No stored profile to connect, or no account in the reply: the
                                // modal is closed all the same.
                                dismissMain()
                            }
                        }
                    }
                }
            } else {
                dismissMainNow()
            }
        } catch (ex: Exception) {
            Logger.error(ex, "Error processing new intent / deep link: ${intent.data}")
            dismissMainNow()
        }
    }

    private fun dismissMainNow() {
        (activity as? MainActivity)?.appController?.popModalIfPresent()
    }

    /**
     * Switches to the main dispatcher so the modal can be popped from the IO coroutines.
     */
    private suspend fun dismissMain() {
        withContext(Dispatchers.Main) {
            (activity as? MainActivity)?.appController?.popModalIfPresent()
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        if (!launched) {
            launched = true
            launchOnxLogin()
        }
    }

    override fun createLoginView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_login_fb, container, false)
    }

    private fun launchOnxLogin() {
        // Returns before any state changes if the activity cannot launch the flow.
        val launcher = activity as? ActivityLauncher ?: return
        updateMode(LoginMode.Loading, animate = true)
        // Registered before the flow starts so its result reaches onActivityResult.
        registerForActivityResult(101)
        launch(Dispatchers.IO) {
            try {
                // A null onxAuthenticator makes this expression null, so the modal is closed
                // instead.
                onxAuthenticator?.launchOnxLoginFlowForResult(
                    launcher,
                    101,
                    errorHandler = ::handleOauthError,
                ) ?: dismissMain()
            } catch (e: Exception) {
                Logger.error(e, "Error launching onx login flow")
                // Shows the ApiError details on the main thread, or null details for any other
                // exception.
                withContext(Dispatchers.Main) { showLoginError((e as? ApiError)?.details) }
                dismissMain()
            }
        }
    }
}
