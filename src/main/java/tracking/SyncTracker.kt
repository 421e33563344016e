package tracking

/**
 * The user syncs waiting for a login: MainActivity tracks one on logout and clears them on login.
 */
object SyncTracker {
    private val tracked = mutableSetOf<SyncType>()

    @Synchronized
    fun track(type: SyncType) {
        tracked.add(type)
    }

    @Synchronized
    fun clear() {
        tracked.clear()
    }
}
