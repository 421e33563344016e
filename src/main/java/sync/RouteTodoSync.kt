package sync

import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteTodo
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import io.realm.Realm
import org.json.JSONObject
import app.core.RealmProvider
import app.sync2.RouteSyncDiff
import app.sync2.SyncJsonMapper
import app.sync2.SyncModel
import app.sync2.SyncResponse
import app.sync2.SyncState

class RouteTodoSync : RouteSyncDiff() {
    override fun findItemsByStatus(realm: Realm, status: SyncState): List<SyncModel> {
        // The todo's routeId is set when the todo is created, so nothing is written here.
        return realm.where(UserRoute::class.java).equalTo("todo.stateName", status.name).findAll()
            .map { route -> route.todo!! }
    }

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        val routesById = fetchUserRoutes(collectIds(response))
        val items = parseEntities(response)
        RealmProvider.openMainRealm(AppServices).use { mainRealm ->
            RealmProvider.openUserRealm(AppServices).use { userRealm ->
                try {
                    // Everything up to commitTransaction() is one transaction; an exception leaves it open for the
                    // finally block.
                    userRealm.beginTransaction()
                    for (entry in items) {
                        val todo = entry as RouteTodo
                        val route = routesById[todo.routeId]
                            ?: userRealm.where(UserRoute::class.java).equalTo("id", todo.routeId).findFirst()
                            ?: mainRealm.where(Route::class.java).equalTo("id", todo.routeId).findFirst()?.toUserRoute()
                        if (route == null) continue

                        val existingTodo = userRealm.where(RouteTodo::class.java).equalTo("id", todo.id).findFirst()
                        existingTodo?.let { todo.appId = it.appId }

                        todo.syncState = SyncState.Synced
                        todo.lastSynced = todo.lastModified
                        // The route is linked to the managed copy and then written itself, so a
                        // route taken from the main realm is also stored in the user realm.
                        route.todo = userRealm.copyToRealmOrUpdate(todo)
                        userRealm.insertOrUpdate(route)
                    }

                    applyResponse(response, userRealm, type)
                    userRealm.commitTransaction()
                } finally {
                    // Roll back a transaction that was not committed
                    if (userRealm.isInTransaction) {
                        userRealm.cancelTransaction()
                    }
                }
            }
        }
    }

    override fun findItem(realm: Realm, appId: String): SyncModel? {
        return realm.where(RouteTodo::class.java).equalTo("appId", appId).findFirst()
    }

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        if (ids.isNotEmpty()) {
            realm.where(RouteTodo::class.java).`in`("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteTodo(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.todoToJson(obj as RouteTodo)
}
