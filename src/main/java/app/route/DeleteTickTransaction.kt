/*
 * Removes the controller's tick from the user realm inside one Realm transaction, then asks
 * SyncManager to sync ticks. execute opens the user realm with use, runs deleteTickInRealm in the
 * transaction and reports failure by returning the caught exception, or null on success, which
 * AddEditTickController logs. The route is found by the tick's routeId and the tick by the
 * controller's tickAppId.
 */
package app.route

import com.raltaren.android.AppServices
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import app.sync2.SyncManager
import app.sync2.SyncState
import app.core.RealmProvider
import io.realm.Realm

class DeleteTickTransaction(private val controller: AddEditTickController) {

    fun execute(): Exception? {
        var exception: Exception? = null
        RealmProvider.openUserRealm(AppServices).use { realm ->
            try {
                realm.executeTransaction { deleteTickInRealm(realm, controller, it) }
                // A sync is requested only after the transaction has committed, so a failure skips
                // it.
                SyncManager.syncType(UserSyncType.Ticks)
            } catch (e: Exception) {
                exception = e
            } finally {
                // Any transaction still open is cancelled before use closes the realm.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }
        return exception
    }

    /**
     * A tick in any other sync state, or no matching tick, is left as is; the route's last tick
     * date is refreshed whenever the route exists.
     */
    private fun deleteTickInRealm(realm: Realm, controller: AddEditTickController, it: Realm) {
        val userRoute = realm.where(UserRoute::class.java).equalTo("id", controller.tick.routeId).findFirst()
        val userTick = realm.where(RouteTick::class.java).equalTo("appId", controller.tickAppId).findFirst()

        // unsynced ticks are removed right away, synced ones are marked for deletion on the server
        if (userTick?.syncState == SyncState.New) {
            userRoute?.ticks?.remove(userTick)
            userTick.deleteFromRealm()
        } else if (userTick?.syncState == SyncState.Synced) {
            userTick.syncState = SyncState.PendingDelete
        }

        userRoute?.updateLastTickDate()
    }
}
