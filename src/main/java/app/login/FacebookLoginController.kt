/*
 * Shows the login choices: Facebook, an optional second sign-in button, email registration and an
 * optional skip. The Facebook path runs from the LoginManager callback, through a Graph "me"
 * request that builds an FbUserInfo, to a background submitLogin. That method calls the API and
 * hands the profile to handleLoggedIn. On failure it returns the view to Normal mode on the UI
 * thread and shows an error. onViewCreated must create callbackManager before any activity result
 * arrives. Otherwise the null-safe call drops the result.
 */
package app.login

import analytics.LoginProvider
import analytics.RemoteConfigManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.login2.LoginResult
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.raltaren.android.AppServices
import com.raltaren.android.R
import logging.Logger
import net.daldetra.aputils.api.ApiError
import org.json.JSONException
import units.BundleBuilder

class FacebookLoginController(args: Bundle) : BaseLoginController(args) {
    /**
     * Reads the key defined by LoginScreenController, so a bundle built by either factory works
     * here. A missing key gives false, which hides the skip button.
     */
    private val showSkip = args.getBoolean(LoginScreenController.FACTORY.showSkipKey)
    
    private var callbackManager: CallbackManager? = null
    
    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.Login
    
    override fun createViewModel(): ControllerParams = ControllerParams("Account Required", true, false)
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the Facebook SDK, which fires the callback registered in
        // onViewCreated.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Only results with this request code that also carry non-null data go to
        // handleOauthResult.
        if (requestCode == 79) {
            data?.let { handleOauthResult(it) }
        }
    }
    
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        callbackManager = CallbackManager.Factory.create()
        
        // Success continues with a profile request. Cancel only resets the mode, while an error
        // also shows a message and logs.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val accessToken = loginResult.accessToken
    
                requestGraphProfile(accessToken)
            }
    
            override fun onCancel() {
                updateMode(LoginMode.Normal, animate = true)
            }
    
            override fun onError(error: FacebookException) {
                updateMode(LoginMode.Normal, animate = true)
                showLoginError()
                Logger.error(error, "Error logging into facebook")
            }
        })
    }
    
    fun requestGraphProfile(accessToken: AccessToken) {
        // A null object means the request failed and goes to the else branch. id, first_name and
        // last_name use getString, which throws JSONException if the field is absent.
        val request = GraphRequest.newMeRequest(accessToken) { `object`, response ->
            if (`object` != null) {
                val fbId = `object`.getString("id")
                val firstName = `object`.getString("first_name")
                val lastName = `object`.getString("last_name")
                var location = ""
                // A missing location throws from getJSONObject. It is caught here, so location
                // stays "".
                try {
                    location = `object`.getJSONObject("location")?.getString("name") ?: ""
                } catch (e: JSONException) {
                }
                val link = `object`.optString("link", "")
                // optString without a fallback returns "" when email is absent.
                val email = `object`.optString("email")
                val token = accessToken.token
                
                val info = FbUserInfo(
                        email, firstName, lastName,
                        fbId, location, link, token
                )
                
                // Switches to Loading before the network work starts, so the view shows progress
                // while submitLogin runs.
                updateMode(LoginMode.Loading, true)
                
                // Runs the blocking API call on the executor, not inside the Graph callback.
                executor.submit { submitLogin(info) }

            } else {
                updateMode(LoginMode.Normal, animate = true)
                showLoginError()
                val errorStr = response?.error?.errorMessage
                Logger.debug("Facebook graph request error: $errorStr")
            }
        }
        
        val parameters = Bundle()
        // This field list must cover every key read in the callback. Dropping id, first_name or
        // last_name would make getString throw.
        parameters.putString("fields", "id,email,first_name,last_name,link,location")
        request.parameters = parameters
        request.executeAsync()
    }
    
    override fun createLoginView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_login_fb, container, false)
        
        view.findViewById<View>(R.id.fb_login_button).setOnClickListener { startFacebookLogin() }

        view.findViewById<View>(R.id.onx_login_button).run {
            // Remote config decides this: when the button is not shown it is GONE and has no click
            // handler.
            if (!RemoteConfigManager.getInstance().isOnxLoginShown()) {
                visibility = View.GONE
            } else {
                setOnClickListener { launchOnxLogin() }
            }
        }
        view.findViewById<View>(R.id.email_button).setOnClickListener { openEmailRegistration() }
        // Skipping finishes with a null profile, tagged with the EMAIL provider.
        view.findViewById<View>(R.id.skip_button).setOnClickListener { finishLogin(null, LoginProvider.EMAIL) }
        
        if (!showSkip) {
            view.findViewById<View>(R.id.skip_button).visibility = View.GONE
        }
            
        return view
    }
    
    /**
     * Runs on an executor thread, so the failure UI is posted with runOnUiThread. If the
     * controller has no activity by then, no error is shown.
     */
    private fun submitLogin(info: FbUserInfo) {
        try {
            val userProfile = AppServices.createApi().loginWithFacebook(
                    info.email, info.firstName, info.lastName,
                    info.fbId, info.location, info.link, info.accessToken
            )
            handleLoggedIn(userProfile, LoginProvider.FACEBOOK)
        } catch (ex: Exception) {
            Logger.error(ex, "Error logging in")
            activity?.runOnUiThread {
                updateMode(LoginMode.Normal, animate = true)
                // An ApiError shows its own details, and any other exception gets a generic retry
                // message.
                if (ex is ApiError) {
                    showLoginError(ex.details)
                } else {
                    showLoginError("Error logging in. Please try again")
                }
            }
        }
        
    }
    
    companion object FACTORY {
        fun newInstance(showSkip: Boolean): FacebookLoginController {
            // Uses LoginScreenController's key so that showSkip, above, reads the same entry.
            val argsFactory = LoginScreenController.FACTORY
            val args = BundleBuilder(Bundle())
                    .putBoolean(argsFactory.showSkipKey, showSkip)
                    .build()
            
            return FacebookLoginController(args)
        }
    }
}
