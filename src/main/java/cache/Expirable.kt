package cache

/**
 * A store whose cached data expires (AppPreferences through Units).
 */
interface Expirable {
    val isCacheExpired: Boolean
}
