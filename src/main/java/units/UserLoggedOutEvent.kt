package units

/**
 * The UserSettings user setter posts this when the user is cleared.
 */
class UserLoggedOutEvent
