package units

import app.api.UserProfile

/**
 * The Units user setter posts this whenever a non-null user is stored.
 */
class UserLoggedInEvent(private val user: UserProfile)
