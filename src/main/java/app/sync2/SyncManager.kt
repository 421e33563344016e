/*
 * Queues sync work on a scheduler backed by one worker thread. Every task it builds gets a
 * listener that refreshes the scheduler's level on start, refreshes tracked progress, and removes
 * the task when it ends. syncTypes ties a group of SyncTasks to one shared latch and error list.
 * When a callback is given, it also queues an AwaitTask that passes the collected errors to that
 * callback.
 */
package app.sync2

import app.tasks.AwaitTask
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskScheduler
import com.raltaren.android.model.UserSyncType
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SyncManager : TaskScheduler() {
    /**
     * With a single thread, at most one task on this executor runs at a time.
     */
    override val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onLevelChanged(old: Float, new: Float) {
    }

    /**
     * The latch goes to the task, but nothing here waits on it, so the call returns right after
     * queuing.
     */
    fun clearUserItems() {
        val latch = CountDownLatch(1)
        submitTask(ClearUserItemsTask(latch, object : TaskListener {
            override fun onTaskStarted(task: Task) {
                refreshLevel(task)
            }

            override fun onTaskEnded(task: Task, e: Exception?) {
                removeTask(task)
            }

            override fun onTaskProgress(progress: Float, task: Task) {
                refreshIfTracked(task)
            }
        }))
    }

    fun syncType(type: UserSyncType) {
        syncTypes(listOf(type), null)
    }

    fun syncTypes(types: List<UserSyncType>, onDone: ((List<Exception>) -> Unit)?) {
        // An empty list queues nothing and never calls onDone.
        if (types.size > 0) {
            val latch = CountDownLatch(types.size)
            // This list is shared by every task listener in the batch, which adds to it as tasks
            // end, so access to it is synchronized.
            val errors = Collections.synchronizedList(mutableListOf<Exception>())
            val tasks = types.map {
                SyncTask(it, latch, object : TaskListener {
                    override fun onTaskStarted(task: Task) {
                        refreshLevel(task)
                    }

                    override fun onTaskEnded(task: Task, e: Exception?) {
                        removeTask(task)
                        if (e != null) {
                            errors.add(e)
                        }
                    }

                    override fun onTaskProgress(progress: Float, task: Task) {
                        refreshIfTracked(task)
                    }
                })
            }
            tasks.forEach { submitTask(it) }
            // When there is no callback, no AwaitTask is queued; syncType takes this path. If
            // every task succeeded, onDone receives an empty list.
            if (onDone != null) {
                submitTask(AwaitTask(latch, object : TaskListener {
                    override fun onTaskStarted(task: Task) {
                        refreshLevel(task)
                    }

                    override fun onTaskEnded(task: Task, e: Exception?) {
                        removeTask(task)
                        onDone(errors)
                    }

                    override fun onTaskProgress(progress: Float, task: Task) {
                    }
                }))
            }
        }
    }

    fun syncAll(onDone: ((List<Exception>) -> Unit)?) {
        // All five types share one latch and one error list, so onDone runs once for the whole
        // batch.
        syncTypes(listOf(
                UserSyncType.Todos,
                UserSyncType.Ticks,
                UserSyncType.RouteRatings,
                UserSyncType.PhotoRatings,
                UserSyncType.UserLocations
        ), onDone)
    }
}
