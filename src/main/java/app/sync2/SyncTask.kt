/*
 * Runs one sync round for a single UserSyncType. It collects local records from the user realm by
 * SyncState, posts them to the syncData endpoint, and passes the reply to the type's SyncHandler.
 * The handler is chosen once per task from the type, and performSync reports progress at 0, 0.30
 * and 1.
 */
package app.sync2

import app.api.ApiClient
import app.api.HttpMethod
import app.core.RealmProvider
import logging.Logger
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.model.UserSyncRecord
import com.raltaren.android.model.UserSyncType
import net.daldetra.aputils.api.ApiError
import org.json.JSONArray
import org.json.JSONObject
import sync.RouteTodoSync
import sync.UserLocationSync
import sync.UserPhotoRatingSync
import sync.UserRouteRatingSync
import sync.UserRouteTickSync
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch

class SyncTask(private val syncType: UserSyncType, doneSignal: CountDownLatch, listener: TaskListener) : Task(doneSignal, listener) {

    private val handler: SyncHandler = when (syncType) {
        UserSyncType.Todos -> RouteTodoSync()
        UserSyncType.Ticks -> UserRouteTickSync()
        UserSyncType.RouteRatings -> UserRouteRatingSync()
        UserSyncType.PhotoRatings -> UserPhotoRatingSync()
        UserSyncType.UserLocations -> UserLocationSync()
    }

    override fun call(): TaskResult {
        return performSync()
    }

    /**
     * Exceptions don't propagate from here: each one is caught, recorded on both the task and the
     * result, and logged, and the closing steps still run.
     */
    fun performSync(): TaskResult {
        val result = TaskResult(this)
        setProgress(0.0f)
        Logger.info("Starting sync for $syncType")
        try {
            val user = AppPreferences.user
                    ?: throw IllegalStateException("Cannot sync when user is not logged in")
            // These are filled inside the realm block and used after it closes, so only plain
            // strings leave the realm.
            var newItemJson = ""
            var updateItemJson = ""
            var pendingDeleteJson = ""
            var syncDate: String? = null
            RealmProvider.openUserRealm(AppServices).use {
                newItemJson = JSONArray(handler.findItemsByStatus(it, SyncState.New).map { v -> handler.toJson(v) }).toString()
                // Only synced items modified since their last sync are sent as updates
                updateItemJson = JSONArray(handler.findItemsByStatus(it, SyncState.Synced)
                        .filter { u -> val last = u.lastSynced; last == null || u.lastModified > last }
                        .map { v -> handler.toJson(v) }).toString()
                // Deleted records are sent as a JSON array of ids only, for example [4,9].
                pendingDeleteJson = JSONArray(handler.findItemsByStatus(it, SyncState.PendingDelete).map { v -> v.id }).toString()
                // The stored sync date for this type becomes the since parameter in whole seconds,
                // so 90500 ms gives "90". With no record, the parameter is left out.
                syncDate = it.where(UserSyncRecord::class.java).equalTo("rawSyncType", syncType.name).findFirst()?.let { sync ->
                    (sync.date.time / 1000L).toString()
                }
            }

            setProgress(0.30f)
            val params = mutableMapOf(
                    "new" to newItemJson,
                    "updated" to updateItemJson,
                    "deleted" to pendingDeleteJson,
                    "type" to syncType.name.replaceFirstChar { it.lowercase() }
            )
            syncDate?.let { params["since"] = it }
            val resp = AppServices.createApi().callSync("syncData", HttpMethod.Post, params, user)
            // A response outside the 2xx range becomes an ApiError, so it takes the same catch
            // path as network failures.
            if (!resp.isSuccessful) {
                throw ApiError("Unexpected response: ${resp.message}")
            }
            val body = resp.body ?: throw Exception("Response body null from syncing $syncType")
            // The whole body is parsed as one JSON object; malformed text throws JSONException,
            // which is caught below.
            handler.applyMapping(JSONObject(body.string()), syncType)
        } catch (e: Exception) {
            setError(e)
            result.setError(e)
            // A failed host lookup is logged at warning level; every other exception is logged at
            // error level.
            if (e is UnknownHostException) {
                Logger.warn(e, "Error syncing $syncType")
            } else {
                Logger.error(e, "Error syncing $syncType")
            }
        }

        setProgress(1.0f)
        // The listener is told before the latch counts down, so SyncManager's error list holds
        // this task's error before the count can reach zero.
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
        Logger.info("Finished sync for $syncType")
        return result
    }
}
