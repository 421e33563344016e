package app.login2

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * The result of the authentication.
 *
 * @property accessToken The new Access Token.
 * @property authenticationToken The new Authentication Token.
 * @property recentlyGrantedPermissions The subset of the just granted permissions.
 * @property recentlyDeniedPermissions The subset of the just declined permissions.
 */
data class LoginResult(
    val accessToken: AccessToken,
    val authenticationToken: AuthenticationToken?,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>,
)
