package sync

import app.core.RealmProvider
import app.sync2.RouteSyncDiff
import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserRouteRating
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import io.realm.Realm
import org.json.JSONObject

/**
 * Syncs the user's route ratings; each rating is the routeRating of its UserRoute.
 */
class UserRouteRatingSync : RouteSyncDiff() {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> =
        realm.where(UserRouteRating::class.java).equalTo("stateName", status.name).findAll()

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val routesById = fetchUserRoutes(collectIds(response))
        val items = parseEntities(response)
        RealmProvider.openMainRealm(AppServices).use { mainRealm ->
            RealmProvider.openUserRealm(AppServices).use { userRealm ->
                try {
                    userRealm.beginTransaction()
                    for (entry in items) {
                        val rating = entry as UserRouteRating
                        val r = routesById[rating.routeId]
                            ?: userRealm.where(UserRoute::class.java).equalTo("id", rating.routeId).findFirst()
                            ?: mainRealm.where(Route::class.java).equalTo("id", rating.routeId).findFirst()?.toUserRoute()
                        if (r == null) continue

                        userRealm.where(UserRouteRating::class.java).equalTo("id", rating.id).findFirst()?.let { rating.appId = it.appId }
                        rating.syncState = SyncState.Synced
                        rating.lastSynced = rating.lastModified
                        r.routeRating = userRealm.copyToRealmOrUpdate(rating)
                        userRealm.insertOrUpdate(r)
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
    }

    override fun findItem(realm: Realm, appId: String): SyncModel? =
        realm.where(UserRouteRating::class.java).equalTo("appId", appId).findFirst()

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(UserRouteRating::class.java).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteRating(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.routeRatingToJson(obj as UserRouteRating)
}
