package sync

import app.core.RealmProvider
import app.sync2.RouteSyncDiff
import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import io.realm.Realm
import org.json.JSONObject

/**
 * Syncs the user's ticks; each tick is kept in the ticks list of its UserRoute.
 */
class UserRouteTickSync : RouteSyncDiff() {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> =
        realm.where(RouteTick::class.java).equalTo("stateName", status.name).findAll()

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val routesById = fetchUserRoutes(collectIds(response))
        val items = parseEntities(response)
        RealmProvider.openMainRealm(AppServices).use { mainRealm ->
            RealmProvider.openUserRealm(AppServices).use { userRealm ->
                try {
                    userRealm.beginTransaction()
                    for (entry in items) {
                        val tick = entry as RouteTick
                        val r = routesById[tick.routeId]
                            ?: userRealm.where(UserRoute::class.java).equalTo("id", tick.routeId).findFirst()
                            ?: mainRealm.where(Route::class.java).equalTo("id", tick.routeId).findFirst()?.toUserRoute()
                        if (r == null) continue

                        userRealm.where(RouteTick::class.java).equalTo("id", tick.id).findFirst()?.let { tick.appId = it.appId }
                        tick.syncState = SyncState.Synced
                        tick.lastSynced = tick.lastModified
                        val stored = userRealm.copyToRealmOrUpdate(tick)
                        if (r.ticks.none { it.appId == stored.appId }) r.ticks.add(stored)
                        r.updateLastTickDate()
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
        realm.where(RouteTick::class.java).equalTo("appId", appId).findFirst()

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(RouteTick::class.java).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteTick(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.tickToJson(obj as RouteTick)
}
