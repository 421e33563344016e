/*
 * Applies polyline add, remove, update and label operations on the main thread in small batches.
 * Callers on any thread put work in one of four queues under a lock and post MSG_PROCESS.
 * handleMessage runs up to ten operations per message and writes the shared polylines map. It then
 * reposts itself, or signals any waiters once every queue is empty. waitUntilIdle blocks on that
 * signal, so calling it on the main thread would stop handleMessage from ever running.
 */
package app.map2

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import logging.Logger
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class PolylineRenderHandler(private val polylines: MutableMap<Int, TrailPolyline>) : Handler(Looper.getMainLooper()), MessageQueue.IdleHandler {

    companion object {
        private const val MSG_PROCESS = -101
    }

    /**
     * Registers this object as an idle handler on the main queue only once, and clears the flag
     * when the queues empty.
     */
    private var idleHandlerAdded = false
    private val lock: ReentrantLock = ReentrantLock()
    private val condition = lock.newCondition()

    private val addQueue: Queue<TrailPolyline> = LinkedList()
    private val removeQueue: Queue<TrailPolyline> = LinkedList()
    private val updateQueue: Queue<TrailPolyline> = LinkedList()
    private val labelQueue: Queue<LabelTrailsRequest> = LinkedList()

    /**
     * Runs one operation, called only from handleMessage with the lock held. Adds go first, then
     * removes, updates and labels, so a later queue waits until all earlier ones are empty. A
     * removed polyline leaves the map only when hideBaseLine returns true.
     */
    private fun processNext() {
        if (!addQueue.isEmpty()) {
            val p = addQueue.poll()
            p.show()
            polylines[p.trailId] = p
        } else if (!removeQueue.isEmpty()) {
            val p = removeQueue.poll()
            if (p.hideBaseLine()) {
                polylines.remove(p.trailId)
            }
        } else if (!updateQueue.isEmpty()) {
            val p = updateQueue.poll()
            p.clear()
            p.hideBaseLine()
            p.show()
            // An existing entry for the same trailId is kept, not replaced by p.
            if (!polylines.containsKey(p.trailId)) polylines[p.trailId] = p
        } else if (!labelQueue.isEmpty()) {
            val request = labelQueue.poll()
            request.labelManager.updateLabels(request.ids)
        }
    }

    fun addPolyline(polyline: TrailPolyline) {
        lock.withLock {
            // The message is posted before the add, but handleMessage takes the same lock, so it
            // cannot read the queues until the polyline is in.
            sendEmptyMessage(MSG_PROCESS)
            addQueue.add(polyline)
        }
    }

    //true while any of the queues still holds an operation to perform
    fun hasPending(): Boolean {
        lock.withLock {
            return !(addQueue.isEmpty() && removeQueue.isEmpty() && updateQueue.isEmpty() && labelQueue.isEmpty())
        }
    }

    fun removePolyline(polyline: TrailPolyline) {
        lock.withLock {
            sendEmptyMessage(MSG_PROCESS)
            removeQueue.add(polyline)
        }
    }

    fun removePolylines(toRemove: Collection<TrailPolyline>) {
        lock.withLock {
            sendEmptyMessage(MSG_PROCESS)
            removeQueue.addAll(toRemove)
        }
    }

    fun enqueueLabelRequest(request: LabelTrailsRequest) {
        lock.withLock {
            sendEmptyMessage(MSG_PROCESS)
            labelQueue.add(request)
        }
    }

    /**
     * The second hasPending under the lock closes the gap between the outer check and await, so a
     * signal sent in between is not missed. The outer loop rechecks after every wake-up.
     */
    fun waitUntilIdle() {
        //check if there's anything to process and if not return
        while (hasPending()) {
            //send a message to process any pending updates
            sendEmptyMessage(MSG_PROCESS)
            //lock on the lock so we can wait for the handler to process remaining stuff
            lock.withLock {
                try {
                    if (hasPending()) {
                        condition.await()
                    }
                } catch (e: InterruptedException) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    /**
     * Each time the main queue goes idle, this posts another round. Returning true keeps it
     * registered until handleMessage removes it.
     */
    override fun queueIdle(): Boolean {
        sendEmptyMessage(MSG_PROCESS)
        return true
    }

    override fun handleMessage(msg: Message) {
        try {
            if (!idleHandlerAdded) {
                Looper.myQueue().addIdleHandler(this)
                idleHandlerAdded = true
            }
            // Drops duplicate pending messages, since this call handles the batch and a delayed
            // repost below takes over if work remains.
            removeMessages(MSG_PROCESS)

            //grab a lock since we're modifying the polylines map and are going to notify
            lock.withLock {
                // Ten operations per message lets the main thread handle other messages between
                // batches; for example, 25 queued removals take three messages.
                repeat(10) {
                    processNext()
                }

                if (!hasPending()) {
                    idleHandlerAdded = false
                    Looper.myQueue().removeIdleHandler(this)
                    condition.signalAll()
                } else {
                    sendEmptyMessageDelayed(MSG_PROCESS, 10)
                }
            }

        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, so the looper keeps running.
            Logger.warn(e, "Error in polyline modifier handler")
        }
    }
}
