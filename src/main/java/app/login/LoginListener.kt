/*
 * Receives the outcome of a login: a user profile, or null when none.
 */
package app.login

import app.api.UserProfile

interface LoginListener {
    fun onLoginResult(userProfile: UserProfile?)
}
