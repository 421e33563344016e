/*
 * Decides whether SyncTask sends a record as new, as an update, or for deletion.
 */
package app.sync2

enum class SyncState {
    New,
    Synced,
    PendingDelete
}
