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
        return realm.M0(UserRoute::class.java).o("todo.rawStatus", status.name).s()
            .map { route ->
                route.todo?.also { todo ->
                    todo.updateQualityValue(route.id)
                }!!
            }
    }

    override fun applyMapping(obj: JSONObject, type: UserSyncType) {
        val response = SyncResponse(obj)
        // Routes are fetched before either realm is opened.
        val routesById = fetchUserRoutes(collectIds(response))
        val items = parseEntities(response)
        // `use` closes both realms even when mapping throws.
        RealmProvider.openMainRealm(AppServices).use { mainRealm ->
            RealmProvider.openUserRealm(AppServices).use { userRealm ->
                try {
                    // Everything up to t() is one transaction; an exception leaves it open for the
                    // finally block.
                    userRealm.beginTransaction()
                    for (entry in items) {
                        // A non-RouteTodo entry throws ClassCastException and aborts the whole
                        // batch.
                        val todo = entry as RouteTodo
                        // Route lookup order: the prefetched map, then the user realm, then a
                        // main-realm Route converted with toUserRoute.
                        val r = routesById[todo.quality]
                            ?: userRealm.M0(UserRoute::class.java).n("id", todo.quality).u()
                            ?: mainRealm.M0(Route::class.java).n("id", todo.quality).u()?.toUserRoute()
                        if (r == null) continue

                        val existingTodo = userRealm.M0(RouteTodo::class.java).n("id", todo.id).u()
                        existingTodo?.let { todo.updateDateText(it.appId) }

                        todo.syncState = SyncState.Synced
                        // The server's lastModified becomes the last sync point.
                        todo.lastSynced = todo.lastModified
                        r.todoChecked = userRealm.x0(todo)
                        userRealm.K0(r)
                    }

                    applyResponse(response, userRealm, type)
                    userRealm.t()
                } finally {
                    // Roll back a transaction that was not committed
                    if (userRealm.o0()) {
                        userRealm.a()
                    }
                }
            }
        }
    }

    override fun findItem(realm: Realm, appId: String): SyncModel? {
        return realm.M0(RouteTodo::class.java).o("appId", appId).u()
    }

    override fun deleteByIds(realm: Realm, ids: List<Int>) {
        // An empty list skips the query.
        if (ids.isNotEmpty()) {
            realm.M0(RouteTodo::class.java).B("id", ids.toTypedArray()).s().k()
        }
    }

    override fun parseItem(obj: JSONObject): SyncModel = SyncJsonMapper.parseRouteTodo(obj)
    override fun toJson(obj: SyncModel): JSONObject = SyncJsonMapper.todoToJson(obj as RouteTodo)
}
