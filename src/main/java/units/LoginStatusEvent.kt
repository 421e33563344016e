/*
 * Carries the current user, or null when logged out, as a value. Two events are equal when their
 * users are equal, and a null user hashes to 0.
 */
package units

import app.api.UserProfile

class LoginStatusEvent(val user: UserProfile?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginStatusEvent) return false
        if (user != other.user) return false
        return true
    }

    override fun hashCode(): Int {
        return user?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LoginStatusChangeEvent(user=$user)"
    }
}
