package sync

import app.core.RealmProvider
import app.sync2.BaseSyncHandler
import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState
import com.raltaren.android.AppServices
import com.raltaren.android.model.UserLocation
import com.raltaren.android.model.UserSyncType
import io.realm.Realm
import org.json.JSONObject

/**
 * Syncs the user's locations (the places the user set for areas and routes).
 */
class UserLocationSync : BaseSyncHandler() {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> =
        realm.where(UserLocation::class.java).equalTo("stateName", status.name).findAll()

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val items = parseEntities(response)
        RealmProvider.openUserRealm(AppServices).use { userRealm ->
            try {
                userRealm.beginTransaction()
                for (entry in items) {
                    val location = entry as UserLocation
                    userRealm.where(UserLocation::class.java).equalTo("id", location.id).findFirst()?.let { location.appId = it.appId }
                    location.syncState = SyncState.Synced
                    location.lastSynced = location.lastModified
                    userRealm.insertOrUpdate(location)
                }

                applyResponse(response, userRealm, type)
                userRealm.commitTransaction()
            } finally {
                if (userRealm.isInTransaction) {
                    userRealm.cancelTransaction()
                }
            }
        }
    }

    override fun findItem(realm: Realm, appId: String): SyncModel? =
        realm.where(UserLocation::class.java).equalTo("appId", appId).findFirst()

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(UserLocation::class.java).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseUserLocation(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.locationToJson(obj as UserLocation)
}
