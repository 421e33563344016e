/*
 * Immutable record of one user's email, names, id, location, link and token.
 */
package app.login

internal data class FbUserInfo(
    val email: String,
    val firstName: String,
    val lastName: String,
    val fbId: String,
    val location: String,
    val link: String,
    val accessToken: String
)
