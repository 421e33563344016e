/*
 * Holds the fixed list of OAuth scopes requested at sign-in.
 */
package app.api

class AuthScopes {
    companion object {
        private val SCOPES: List<String> = listOf("openid", "email", "profile", "internal", "offline_access")

        fun getScopes(): List<String> {
            return SCOPES
        }
    }
}
