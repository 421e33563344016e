/*
 * Task that reports its start, blocks until the shared latch reaches zero, then reports its end
 * with no error.
 */
package app.tasks

import java.util.concurrent.CountDownLatch

class AwaitTask(
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {
    override fun call(): TaskResult {
        listener.onTaskStarted(this)

        doneSignal.await()

        listener.onTaskEnded(this, null)
        return TaskResult(this)
    }
}
