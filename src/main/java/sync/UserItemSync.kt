package sync

import app.core.RealmProvider
import app.sync2.RouteSyncDiff
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import io.realm.Realm
import io.realm.RealmModel
import org.json.JSONObject

/**
 * The frame of the user item handlers: items of one model class in the user realm, found by sync state,
 * app id and server id. A received item keeps the app id of the stored item with its server id and is
 * stored as synced, in one transaction with the rest of the response.
 */
abstract class UserItemSync<T>(protected val modelClass: Class<T>) : RouteSyncDiff() where T : RealmModel, T : SyncModel {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> =
        realm.where(modelClass).equalTo("stateName", status.name).findAll()

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        inUserTransaction(response, type) { userRealm ->
            for (entry in parseEntities(response)) {
                userRealm.insertOrUpdate(markSynced(modelClass.cast(entry), userRealm))
            }
        }
    }

    protected fun inUserTransaction(response: SyncResponse, type: UserSyncType, store: (Realm) -> Unit) {
        RealmProvider.openUserRealm(AppServices).use { userRealm ->
            try {
                userRealm.beginTransaction()
                store(userRealm)
                applyResponse(response, userRealm, type)
                userRealm.commitTransaction()
            } finally {
                if (userRealm.isInTransaction) {
                    userRealm.cancelTransaction()
                }
            }
        }
    }

    protected fun markSynced(item: T, userRealm: Realm): T = item.also {
        userRealm.where(modelClass).equalTo("id", it.id).findFirst()?.let { stored -> it.appId = stored.appId }
        it.syncState = SyncState.Synced
        it.lastSynced = it.lastModified
    }

    override fun findItem(realm: Realm, appId: String): SyncModel? =
        realm.where(modelClass).equalTo("appId", appId).findFirst()

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(modelClass).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }
}

/**
 * User items that belong to a route: each is kept with its UserRoute, taken from the server when no local
 * route has it, else from the user realm, else made from the main realm's route. An item whose route is
 * found nowhere is skipped.
 */
abstract class RouteItemSync<T>(modelClass: Class<T>) : UserItemSync<T>(modelClass) where T : RealmModel, T : SyncModel {
    abstract fun routeIdOf(item: T): Int

    /** Joins the stored item to its route. */
    abstract fun attach(route: UserRoute, stored: T)

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val routesById = fetchUserRoutes(collectIds(response))
        val items = parseEntities(response)
        RealmProvider.openMainRealm(AppServices).use { mainRealm ->
            inUserTransaction(response, type) { userRealm ->
                for (entry in items) {
                    val item = modelClass.cast(entry)
                    val routeId = routeIdOf(item)
                    val route = routesById[routeId]
                        ?: userRealm.where(UserRoute::class.java).equalTo("id", routeId).findFirst()
                        ?: mainRealm.where(Route::class.java).equalTo("id", routeId).findFirst()?.toUserRoute()
                        ?: continue
                    attach(route, userRealm.copyToRealmOrUpdate(markSynced(item, userRealm)))
                    userRealm.insertOrUpdate(route)
                }
            }
        }
    }
}
