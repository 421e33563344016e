/*
 * Runs as a task that fetches a route's ticks from the API and stores them in the main Realm
 * against that route. doTask reports the start to its listener, calls saveTicks, records the count
 * and any error, and reports the end. Only then does it release the latch, so anything waiting on
 * the latch sees the finished result.
 */
package app.ticks

import app.core.RealmProvider
import logging.Logger
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.api.ApiError

class LoadTicksTask : Task {
    companion object {
        @Throws(ApiError::class)
        fun saveTicks(routeId: Int, packageId: Int): Int {
            // Fetched before the Realm is opened, so an ApiError here leaves the database
            // untouched and reaches the caller.
            val freshTicks = AppServices.createApi().getTicks(routeId, packageId)
            RealmProvider.openMainRealm(AppServices).use { realm ->
                try {
                    realm.beginTransaction()

                    val existingRoute = realm.where(Route::class.java)
                            .equalTo("id", routeId)
                            .findFirst()
                    // When no route is stored, the fetched ticks are not saved, yet their count is
                    // still returned.
                    if (existingRoute != null) {
                        val ticks = freshTicks.map {
                            val tick = realm.copyToRealmOrUpdate(it)
                            // Each upserted tick takes the route's package. packageDate then
                            // follows that package's date, which is null when the route has no
                            // package.
                            tick.packageRef = existingRoute.packageRef
                            tick
                        }
                        existingRoute.ticks.clear()
                        existingRoute.ticks.addAll(ticks)
                        existingRoute.packageDate = existingRoute.packageRef?.date
                    }

                    realm.commitTransaction()
                }
                catch (e: Exception) {
                    // Save errors are only logged, so the fetched count below is returned even
                    // when nothing was written.
                    Logger.error(e, "Error saving ticks")
                }
                finally {
                    // Still in a transaction only when the commit was not reached, so the partial
                    // writes are rolled back.
                    if (realm.isInTransaction) {
                        realm.cancelTransaction()
                    }
                }
            }

            return freshTicks.size
        }
    }

    var resultCount = 0
        private set
    private val routeId: Int
    private val packageId: Int

    constructor(
            routeId: Int,
            packageId: Int,
            doneSignal: CountDownLatch,
            listener: TaskListener
    ) : super(doneSignal, listener) {
        this.routeId = routeId
        this.packageId = packageId
    }

    /**
     * Equal by route alone, with the package id ignored; hashCode matches this.
     */
    override fun equals(obj: Any?): Boolean {
        var result = false
        if (obj is LoadTicksTask) {
            result = obj.routeId == routeId
        }
        return result
    }

    override fun hashCode(): Int {
        return routeId
    }

    override fun call(): TaskResult {
        return doTask()
    }

    fun doTask(): TaskResult {
        val result = TaskResult(this)
        listener.onTaskStarted(this)
        try {
            resultCount = saveTicks(routeId, packageId)
        } catch (e: Exception) {
            result.setError(e)
            Logger.error(e, "Error loading ticks")
        }
        setError(result.error)
        listener.onTaskEnded(this, result.error)
        // Released last, after onTaskEnded, so a thread waiting on the latch sees resultCount and
        // the error already set.
        doneSignal.countDown()
        return result
    }
}
