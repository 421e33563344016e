/*
 * Writes the controller's tick into the user realm and links it to its route in one Realm
 * transaction, then asks SyncManager to sync ticks. execute works like DeleteTickTransaction's: it
 * returns the caught exception or null, and cancels any transaction still open before the realm
 * closes.
 */
package app.route

import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.toUserRoute
import app.sync2.SyncManager
import app.core.RealmProvider
import io.realm.Realm

class SaveTickTransaction(private val controller: AddEditTickController) {

    fun execute(): Exception? {
        var exception: Exception? = null
        RealmProvider.openUserRealm(AppServices).use {
            try {
                it.executeTransaction { realm ->
                    saveTickInRealm(it, controller, realm)
                }
                SyncManager.syncType(UserSyncType.Ticks)
            } catch (e: Exception) {
                exception = e
            } finally {
                if (it.isInTransaction) {
                    it.cancelTransaction()
                }
            }
        }
        return exception
    }

    /**
     * Looks the route up in the user realm by the tick's routeId. If it is absent, a UserRoute is
     * built from the main realm's Route using the controller's routeId, and the final
     * insertOrUpdate writes that route into the user realm.
     */
    private fun saveTickInRealm(userRealm: Realm, controller: AddEditTickController, realm: Realm) {
        var userRoute = userRealm.where(UserRoute::class.java).equalTo("id", controller.tick.routeId).findFirst()
        if (userRoute == null) {
            userRoute = RealmProvider.openMainRealm(AppServices).use { it.where(Route::class.java).equalTo("id", controller.routeId).findFirst()?.toUserRoute() }
        }

        // If neither realm has the route, nothing is written, yet execute still requests a sync
        // and returns null.
        if (userRoute != null) {
            userRealm.insertOrUpdate(controller.tick)

            // add the tick to the route if it isn't in the route's list yet
            val isAdd = userRoute.ticks.find { it.appId == controller.tick.appId } == null
            if (isAdd) {
                userRoute.ticks.add(controller.tick)
            }
            userRoute.updateLastTickDate()
            userRealm.insertOrUpdate(userRoute)
        }
    }
}
