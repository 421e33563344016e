/*
 * Callback for a change of the stored user; it receives the new user, or null after logout.
 */
package units

import app.api.UserProfile

interface UserListener {
    fun onUserChanged(user: UserProfile?)
}
