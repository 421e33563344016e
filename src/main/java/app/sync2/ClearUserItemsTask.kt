/*
 * Empties the user Realm as a background task, then reports back. The result goes to the listener
 * and through the returned TaskResult, and the done latch is counted down, whether or not the
 * clear succeeded.
 */
package app.sync2

import logging.Logger
import app.core.RealmProvider
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import java.util.concurrent.CountDownLatch

/**
 * Background task that clears all user data from local Realm.
 */
class ClearUserItemsTask(
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {

    override fun call(): TaskResult {
        return clearUserItems()
    }

    /**
     * Delete all user Realm data.
     */
    fun clearUserItems(): TaskResult {
        val result = TaskResult(this)

        RealmProvider.openUserRealm(AppServices).use { realm ->
            try {
                realm.beginTransaction()
                // Removes every object of every type in the user Realm inside one transaction, so
                // a failure rolls back to the untouched data.
                realm.deleteAll()
                realm.commitTransaction()
            } catch (e: Exception) {
                setError(e)
                result.setError(e)
                // The check covers a failure in beginTransaction itself, when there is no open
                // transaction to cancel.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                Logger.error(e, "Error clearing all user items")
            }
        }

        // These steps run on success and on failure alike, so a thread waiting on the latch is
        // always released.
        setProgress(1f)
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
        return result
    }
}
