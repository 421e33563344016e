package app.sync2

import com.raltaren.android.model.UserSyncType
import io.realm.Realm
import net.daldetra.aputils.api.ApiError
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles sync operations for a specific entity type.
 *
 * This interface abstracts the entity-specific logic for sync operations.
 */
interface SyncHandler {

    /**
     * Parse a JSON object into a SyncModel instance.
     */
    @Throws(JSONException::class)
    fun parseItem(jsonObject: JSONObject): SyncModel

    /**
     * Convert a SyncModel to JSON.
     */
    @Throws(JSONException::class)
    fun toJson(item: SyncModel): JSONObject

    /**
     * Find an item by its local temp ID (as string).
     */
    fun findItem(realm: Realm, appId: String): SyncModel?

    /**
     * Find items by their sync state.
     */
    fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel>

    /**
     * Delete items by their IDs.
     */
    fun deleteByIds(realm: Realm, ids: List<Int>)

    /**
     * Apply server JSON for the given sync type.
     */
    @Throws(ApiError::class, JSONException::class)
    fun applyMapping(json: JSONObject, type: UserSyncType)
}
