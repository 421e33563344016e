package units

/**
 * The Units user setter posts this when the user is cleared.
 */
class UserLoggedOutEvent
