package app.api

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

/**
 * The OAuth login flow with the onX provider (OnxAuthenticatorImpl).
 */
interface OnxAuthenticator {
    /** Forgets the stored authorization state. */
    fun reset()

    /** Opens the provider's login page; errors before the page opens go to errorHandler. */
    fun launchOnxLoginFlowForResult(
        activityOrFragment: ActivityLauncher,
        requestCode: Int,
        loginHint: String? = null,
        prompt: String? = null,
        errorHandler: (AuthorizationException) -> Unit
    )

    /** Exchanges the returned code for tokens and hands the signed-in account to resultHandler. */
    suspend fun processOauthResponse(
        authResponse: AuthorizationResponse?,
        exception: AuthorizationException?,
        resultHandler: suspend (OauthResponse?, AuthorizationException?) -> Unit
    )

    fun shutdown()
}
