/*
 * The kinds of sync SyncTracker records; UserSync is the single one.
 */
package tracking

enum class SyncType {
    UserSync
}
