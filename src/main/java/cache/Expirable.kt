package cache

/**
 * A store whose cached data expires (AppPreferences through UserSettings).
 */
interface Expirable {
    val isCacheExpired: Boolean
}
