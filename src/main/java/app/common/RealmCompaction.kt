package app.common

import com.raltaren.android.AppPreferences

object RealmCompaction {

    /**
     * 30 days is 2,592,000,000 ms, beyond Int range, so the Long literal keeps the product from
     * overflowing.
     */
    private const val COMPACTION_INTERVAL_MS = 1000L * 60 * 60 * 24 * 30

    /** Sets the compact-on-next-launch flag. */
    fun markDirty() {
        AppPreferences.compactRealmNextLaunch = true
    }

    /** Records the current time as the compaction time and clears the flag. */
    fun markClean() {
        AppPreferences::realmCompacted.set(value = System.currentTimeMillis())
        AppPreferences.compactRealmNextLaunch = false
    }

    /** Whether the flag is set or the last compaction is older than 30 days. */
    fun isDue(): Boolean {
        // Due if flagged dirty, or if the last compaction was more than 30 days ago.
        return AppPreferences.compactRealmNextLaunch ||
            AppPreferences.realmCompacted < (System.currentTimeMillis() - COMPACTION_INTERVAL_MS)
    }
}
