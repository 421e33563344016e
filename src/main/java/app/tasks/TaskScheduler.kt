/*
 * Runs tasks on a thread pool and publishes two signals: whether any task is active, and an
 * overall level built from task progress. A task joins activeTasks on submit. On removal it moves
 * into completedTasks, where it counts as finished until the last active task leaves and the
 * history is cleared. The level is a weighted average of progress, recalculated on removal and on
 * refresh calls, and subclasses receive its changes through onLevelChanged.
 */
package app.tasks

import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter

abstract class TaskScheduler {
    val activeTasks: MutableSet<Task> = Collections.synchronizedSet(mutableSetOf())
    private val completedTasks: MutableSet<Task> = Collections.synchronizedSet(mutableSetOf())
    private val listeners = mutableListOf<BooleanListener>()
    private val listenerLock = ReentrantLock()
    private val levelListeners = mutableListOf<FloatListener>()
    private val levelLock = ReentrantLock()

    /**
     * The default pool runs up to four tasks at once and queues the rest.
     */
    open val executor: ExecutorService = Executors.newFixedThreadPool(4)

    private var level: Float = 0f
    private var appliedLevel: Float = 0f

    var isActive = false
        private set

    abstract fun onLevelChanged(old: Float, new: Float)

    private inner class ActiveEmitterListener(
        private val emitter: FlowableEmitter<Boolean>
    ) : BooleanListener {
        override fun onChanged(change: Boolean) {
            emitter.onNext(change)
        }
    }

    private fun subscribeActive(e: FlowableEmitter<Boolean>) {
        val listener = ActiveEmitterListener(e)
        addListener(listener)
        e.setCancellable { unsubscribeActive(listener) }
    }

    private fun unsubscribeActive(listener: ActiveEmitterListener) {
        removeListener(listener)
    }

    fun activeFlow(): Flowable<Boolean> {
        return Flowable.create(::subscribeActive, BackpressureStrategy.LATEST)
    }

    fun addListener(listener: BooleanListener) {
        listenerLock.withLock {
            this.listeners.add(listener)
        }
    }

    fun removeListener(listener: BooleanListener) {
        listenerLock.withLock {
            this.listeners.remove(listener)
        }
    }

    fun setLevel(newLevel: Float) {
        // A NaN previous level, as from zero total weight, is passed to onLevelChanged as 0.
        val oldLevel = if (level.isNaN()) 0f else level
        level = newLevel
        // The level is always stored, but subclasses and level listeners hear of it only when it
        // moves more than 0.01 from the last applied value.
        if (abs(appliedLevel - newLevel) > 0.01) {
            appliedLevel = level
            onLevelChanged(oldLevel, level)

            levelLock.withLock {
                this.levelListeners.forEach { it.onChanged(level) }
            }
        }
    }

    protected fun recalculateLevel() {
        val newLevel = if (activeTasks.size > 0) {
            var total = activeTasks.map { it.weight }.reduce { a, b -> a + b }
            // Example: active A with weight 2 at 0.5, active B with weight 1 at 0, and completed C
            // with weight 1 give (1 + 0 + 1) / 4 = 0.5, because completed tasks count as fully
            // done.
            var current = activeTasks.map { it.progress * it.weight }.reduce { a, b -> a + b }

            if (completedTasks.size > 0) {
                val completed = completedTasks.map { it.weight }.reduce { a, b -> a + b }
                current += completed
                total += completed
            }

            current / total
        } else {
            0f
        }
        setLevel(newLevel)
    }

    @Synchronized
    protected fun refreshLevel(task: Task) {
        recalculateLevel()
    }

    @Synchronized
    protected fun refreshIfTracked(task: Task) {
        if (activeTasks.contains(task)) {
            recalculateLevel()
        }
    }

    protected fun updateActiveState() {
        listenerLock.withLock {
            // Listeners get the current state on every call, even when it has not changed.
            isActive = activeTasks.size > 0
            listeners.forEach { it.onChanged(isActive) }
        }
    }

    @Synchronized
    protected fun submitTask(task: Task) {
        // The task is added before it is submitted, so the set already holds it by the time it can
        // run.
        activeTasks.add(task)
        executor.submit(task)

        updateActiveState()
    }

    @Synchronized
    protected fun removeTask(task: Task) {
        activeTasks.remove(task)
        // Once no task is active, the completed history is dropped so the next batch starts from
        // zero.
        if (activeTasks.size == 0) {
            completedTasks.clear()
        } else {
            completedTasks.add(task)
        }

        recalculateLevel()
        updateActiveState()
    }
}
