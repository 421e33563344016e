package units

import app.api.UserProfile

/**
 * The UserSettings user setter posts this whenever a non-null user is stored.
 */
class UserLoggedInEvent(private val user: UserProfile)
