package sync

import app.core.RealmProvider
import app.sync2.BaseSyncHandler
import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState
import com.raltaren.android.AppServices
import com.raltaren.android.model.UserPhotoRating
import com.raltaren.android.model.UserSyncType
import io.realm.Realm
import org.json.JSONObject

/**
 * Syncs the user's photo ratings.
 */
class UserPhotoRatingSync : BaseSyncHandler() {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> =
        realm.where(UserPhotoRating::class.java).equalTo("stateName", status.name).findAll()

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val items = parseEntities(response)
        RealmProvider.openUserRealm(AppServices).use { userRealm ->
            try {
                userRealm.beginTransaction()
                for (entry in items) {
                    val rating = entry as UserPhotoRating
                    userRealm.where(UserPhotoRating::class.java).equalTo("id", rating.id).findFirst()?.let { rating.appId = it.appId }
                    rating.syncState = SyncState.Synced
                    rating.lastSynced = rating.lastModified
                    userRealm.insertOrUpdate(rating)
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
        realm.where(UserPhotoRating::class.java).equalTo("appId", appId).findFirst()

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(UserPhotoRating::class.java).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parsePhotoRating(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.photoRatingToJson(obj as UserPhotoRating)
}
