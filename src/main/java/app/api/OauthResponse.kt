package app.api

/**
 * The account an OAuth login returned: its access token and the email and full name from the ID
 * token.
 */
data class OauthResponse(
    val token: String,
    val email: String,
    val name: String
)
