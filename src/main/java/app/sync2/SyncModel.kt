/*
 * Fields that every syncable record shares, read and written by SyncTask.
 */
package app.sync2

import java.util.Date

interface SyncModel {
    var id: Int
    var lastModified: Date
    var appId: String
    var lastSynced: Date?
    var syncState: SyncState
}
