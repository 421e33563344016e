/*
 * Schedules a tick load for a route as two tasks that share one latch. The load task saves the
 * ticks and counts the latch down. Its end listener copies the count into a local variable. An
 * await task built on the same latch then hands that count and the load task's error to the
 * completion callback when it ends.
 */
package app.ticks

import app.tasks.AwaitTask
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskScheduler
import java.util.concurrent.CountDownLatch

object TickLoader : TaskScheduler() {
    override fun onLevelChanged(oldLevel: Float, newLevel: Float) {}

    fun loadTicks(routeId: Int, packageId: Int, completion: (Int?, Exception?) -> Unit) {
        // Counted down once by the load task and handed to the await task, which links the two.
        val signal = CountDownLatch(1)

        // Written by the load task's end listener and read, with the load task's error, when the
        // await task ends, after the latch has been released.
        var resultCount = 0

        val loadTask = LoadTicksTask(
                routeId = routeId,
                packageId = packageId,
                doneSignal = signal,
                listener = object : TaskListener {
                    override fun onTaskStarted(task: Task) {
                        this@TickLoader.refreshLevel(task)
                    }

                    override fun onTaskEnded(task: Task, e: Exception?) {
                        if (task is LoadTicksTask) {
                            resultCount = task.resultCount
                        }
                        // Each task removes itself from the scheduler when it ends.
                        this@TickLoader.removeTask(task)
                    }

                    override fun onTaskProgress(progress: Float, task: Task) {}
                })

        val awaitTask = AwaitTask(signal, object : TaskListener {
            override fun onTaskStarted(task: Task) {
                this@TickLoader.refreshLevel(task)
            }

            override fun onTaskEnded(task: Task, e: Exception?) {
                this@TickLoader.removeTask(task)
                // Both values come from the load task. The count stays 0 when saveTicks threw, and
                // the error is whatever that task recorded.
                completion.invoke(resultCount, loadTask.error)
            }

            override fun onTaskProgress(progress: Float, task: Task) {}
        })

        // The completion is invoked from the await task's end listener, never from the load
        // task's.
        submitTask(loadTask)
        submitTask(awaitTask)
    }
}
