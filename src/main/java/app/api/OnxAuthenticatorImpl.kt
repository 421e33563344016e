/*
 * Runs OpenID Connect sign-in through AppAuth and keeps the resulting AuthState in a JSON file in
 * the app's files directory. The constructor loads any saved state. launchOnxLoginFlowForResult
 * fetches the discovery document, starts a fresh AuthState and launches the browser authorization
 * intent. The caller passes the returned response to processOauthResponse, which exchanges the
 * code for tokens and reports the email and name from the ID token. performTokenRefresh uses the
 * stored refresh token. Each token callback resumes on coroutineScope with Dispatchers.IO, and
 * each change to authState is followed by persistAuthState, so the file follows the in-memory
 * state.
 */
package app.api

import android.app.Activity
import android.net.Uri
import logging.Logger
import com.auth0.android.jwt.JWT
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import com.raltaren.android.AppServices
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import com.raltaren.android.R

class OnxAuthenticatorImpl(
    context: Activity,
    private val coroutineScope: CoroutineScope,
    appUrlScheme: String
) : OnxAuthenticator {
    private val activity: Activity = context
    /**
     * Read once in init and rewritten or deleted after each change to authState.
     */
    private val authStatePath = activity.filesDir.path + "/AuthState.json"

    private val redirectUri = Uri.parse("$appUrlScheme://auth")

    /**
     * Lazy, so the service and its ApiConnectionBuilder connections are created only on first use.
     */
    private val authService: AuthorizationService by lazy {
        AuthorizationService(activity, AppAuthConfiguration.Builder().setConnectionBuilder(ApiConnectionBuilder).build())
    }

    /**
     * Null means no sign-in state, either in memory or in the file after a persist.
     */
    private var authState: AuthState? = null

    /**
     * Any failure while loading is logged and swallowed, so authState stays null and construction
     * still completes.
     */
    init {
        try {
            loadAuthState()
        } catch (e: Exception) {
            Logger.error(e, "Error initializing")
            "Error initializing OnxAuthenticator: ${e.message}".also {
                println(it)
                e.printStackTrace()
            }
        }
    }

    /**
     * Leaves authState unchanged when the file is absent; malformed JSON makes jsonDeserialize
     * throw.
     */
    private fun loadAuthState() {
        val file = File(authStatePath)
        if (file.exists()) {
            authState = AuthState.jsonDeserialize(file.readText())
        }
    }

    /**
     * With no state the file is deleted rather than written, so a later loadAuthState finds
     * nothing.
     */
    private fun persistAuthState() {
        authState?.let { authState ->
            File(authStatePath).writeText(authState.jsonSerializeString())
        } ?: run {
            File(authStatePath).let { file ->
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    override fun reset() {
        authState = null
        persistAuthState()
    }

    // Authorization code flow
    override fun launchOnxLoginFlowForResult(
        activityOrFragment: ActivityLauncher,
        requestCode: Int,
        loginHint: String?,
        prompt: String?,
        errorHandler: (AuthorizationException) -> Unit
    ) {
        // The discovery document is fetched from the API host's well-known path, and the callback
        // runs asynchronously after this method returns.
        AuthorizationServiceConfiguration.fetchFromUrl(
            Uri.parse(AppServices.createApi().getApiHost() + "/.well-known/openid-configuration")
        , { serviceConfiguration, ex ->
                if (ex != null) {
                    // On a fetch failure no intent is launched and the current authState is left
                    // as it was.
                    errorHandler(ex)
                } else if (serviceConfiguration != null) {
                    // Any earlier state, including its tokens, is replaced and saved before the
                    // user has finished signing in.
                    authState = AuthState(serviceConfiguration)
                    persistAuthState()

                    // Requests response type "code" with the client id taken from resources.
                    val authRequest = AuthorizationRequest.Builder(
                        serviceConfiguration,
                        activity.getString(R.string.oauthClientId),
                        "code",
                        redirectUri
                    ).apply {
                        setScopes(AuthScopes.getScopes())
                        loginHint?.let {
                            setLoginHint(it)
                        }
                        prompt?.let {
                            setPrompt(it)
                        }
                    }.build()

                    // The result returns to the caller under requestCode, which then hands the
                    // parsed response to processOauthResponse.
                    activityOrFragment.startActivityForResult(authService.getAuthorizationRequestIntent(authRequest), requestCode)
                }
            }, ApiConnectionBuilder)

    }

    override suspend fun processOauthResponse(
        authResponse: AuthorizationResponse?,
        exception: AuthorizationException?,
        resultHandler: suspend (OauthResponse?, AuthorizationException?) -> Unit
    ) {
        // Normally merges into the state created at launch; if none exists, a new state is built
        // from the response itself.
        authState?.update(authResponse, exception) ?: run {
            authState = AuthState(authResponse, exception)
        }
        persistAuthState()

        // On an error the handler gets a null response and no token request is made.
        exception?.let { exception ->
            resultHandler(null, exception)
            return
        }

        authResponse?.let {
            // Exchanges the authorization code for tokens.
            with (authResponse.createTokenExchangeRequest()) {
                authService.performTokenRequest(this) { tokenResponse, ex ->
                    coroutineScope.launch(Dispatchers.IO) {
                        authState?.update(tokenResponse, ex)
                        Logger.debug("clientSecretExpirationTime=" + authState?.clientSecretExpirationTime?.let { Date(it) } + " accessTokenExpirationTime=" + authState?.accessTokenExpirationTime?.let {
                            Date(it)
                        } + " hasRefreshToken=" + (authState?.refreshToken != null))

                        persistAuthState()
                        // A response exists only when an ID token with claims is present; a
                        // missing access token, email or name becomes "". Otherwise the handler
                        // receives null together with ex.
                        val oauthResponse = tokenResponse?.idToken?.let { idToken ->
                            val jwt = JWT(idToken)
                            val claims = jwt.claims
                            claims?.let {
                                OauthResponse(
                                    token = tokenResponse.accessToken ?: "",
                                    email = claims["email"]?.asString() ?: "",
                                    name = claims["name"]?.asString() ?: ""
                                )
                            }
                        }
                        resultHandler(oauthResponse, ex)
                    }
                }
            }
        }
    }

    suspend fun performTokenRefresh(resultHandler: suspend (AuthorizationException?) -> Unit) {
        if (authState == null){
            loadAuthState()
        }

        // A login left in the browser stores a state without a refresh token, which has nothing to
        // refresh either.
        authState?.takeIf { it.refreshToken != null }?.let { currentAuthState ->
            with (currentAuthState.createTokenRefreshRequest()) {
                authService.performTokenRequest(this) { tokenResponse, ex ->
                    coroutineScope.launch(Dispatchers.IO) {
                        // The state captured before the request is updated and stored as current,
                        // then persisted.
                        currentAuthState.update(tokenResponse, ex)
                        authState = currentAuthState
                        persistAuthState()

                        // A null ex means the refresh succeeded.
                        resultHandler(ex)
                    }
                }
            }
        } ?: run {
            // The handler runs at once in the caller's coroutine, with null.
            resultHandler(null)
        }
    }

    /**
     * Requests should not be made after this, since they would use the disposed service.
     */
    override fun shutdown() {
        authService.dispose()
    }
}
