package app.sync2

import logging.Logger
import com.raltaren.android.model.UserSyncRecord
import com.raltaren.android.model.UserSyncType
import io.realm.Realm
import io.realm.RealmObject
import org.json.JSONException

/**
 * Base implementation of [SyncHandler] with common sync response processing logic.
 *
 * Subclasses implement the abstract methods to handle specific entity types.
 */
abstract class BaseSyncHandler : SyncHandler {

    /**
     * Apply sync response to local data.
     *
     * Handles:
     * 1. Applying ID mappings (temp ID -> server ID)
     * 2. Confirming new items are synced
     * 3. Removing pending-delete items
     * 4. Deleting items in deletedItems array
     * 5. Recording the sync
     */
    @Throws(JSONException::class)
    fun applyResponse(response: SyncResponse, realm: Realm, type: UserSyncType) {
        // Apply ids provided in the response mapping (local id -> server id)
        val keys = response.mapping.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A null mapping value is logged and skipped; getInt would throw on it and stop the
            // remaining mappings.
            if (response.mapping.isNull(key)) {
                Logger.info("Error syncing ${type}: mapping is null for $key")
                continue
            }

            val value = response.mapping.getInt(key)
            // Keys are local temp IDs as strings. A key with no matching local item is ignored.
            val item = findItem(realm, key)
            item?.id = value
        }

        // Mark new items as synced
        val newItems = findItemsByStatus(realm, SyncState.New)
        // Runs after the mapping step, so these items already carry their server IDs when they
        // leave the New state. Only the items that were sent have a mapping: one made while the
        // request was out stays New for the next sync.
        for (item in newItems.filter { response.mapping.has(it.appId) }) {
            item.syncState = SyncState.Synced
            item.lastSynced = item.lastModified
        }

        // Delete pending-delete items
        val pendingDelete = findItemsByStatus(realm, SyncState.PendingDelete)
        for (item in pendingDelete) {
            // A failed delete is logged and the loop goes on, so one bad item does not block the
            // rest. Items that are not a RealmObject are skipped.
            try {
                (item as? RealmObject)?.deleteFromRealm()
            } catch (e: Exception) {
                Logger.error(e, "Error deleting $item")
            }
        }

        // Handle deleted items from response
        val deletedIds = (0 until response.deletedItems.length())
            .map { response.deletedItems.getInt(it) }
        // deletedItems must hold plain integer IDs; getInt throws otherwise, before the sync
        // record is written.
        deleteByIds(realm, deletedIds)

        // Record sync
        val record = UserSyncRecord()
        // Written last, so a record exists only when every earlier step finished without throwing.
        record.setSyncType(type)
        record.date = java.util.Date()
        realm.insertOrUpdate(record)
    }

    /**
     * Parse new and updated items from sync response.
     */
    @Throws(JSONException::class)
    fun parseEntities(response: SyncResponse): List<SyncModel> {
        // New items come before updated items, each in its array order.
        val items = ArrayList<SyncModel>()
        for (i in 0 until response.newItems.length()) {
            items.add(parseItem(response.newItems.getJSONObject(i)))
        }
        for (i in 0 until response.updatedItems.length()) {
            items.add(parseItem(response.updatedItems.getJSONObject(i)))
        }
        return items
    }
}
