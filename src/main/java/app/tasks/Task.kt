/*
 * Base for work run as a Callable that tracks its own progress through labelled phases. Each
 * advance call sets the share of the current phase, and a change of label adds the previous
 * phase's last share to the accumulated total. The TaskListener hears only of moves larger than
 * 0.01, while every registered FloatListener, including progressFlow subscribers, gets every
 * advance.
 */
package app.tasks

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter

abstract class Task(
    val doneSignal: CountDownLatch,
    val listener: TaskListener
) : Callable<TaskResult> {
    /**
     * Error set on the task, if any
     */
    var error: Exception? = null
        private set

    var weight: Int = 0

    /**
     * Task progress
     */
    var progress: Float = 0f
        private set

    private var reported = 0f
    private var accumulated = 0f
    private var lastStep = 0f
    private var label: String? = null

    private val listeners = mutableListOf<FloatListener>()
    private val listenerLock = ReentrantLock()

    private inner class ProgressEmitterListener(
        private val emitter: FlowableEmitter<Float>
    ) : FloatListener {
        override fun onChanged(change: Float) {
            emitter.onNext(change)
        }
    }

    fun setError(e: Exception?) {
        this.error = e
    }

    fun setProgress(progress: Float) {
        this.progress = progress

        // Only changes of more than 0.01 since the last reported value reach the listener: 0.305
        // after 0.3 is stored but not reported.
        if (abs(this.progress - this.reported) > 0.01) {
            listener.onTaskProgress(this.progress, this)
            this.reported = progress
        }
    }

    private fun subscribeProgress(e: FlowableEmitter<Float>) {
        val listener = ProgressEmitterListener(e)
        addListener(listener)
        // Cancelling or disposing a subscription removes its listener, so emissions stop.
        e.setCancellable { unsubscribeProgress(listener) }
    }

    private fun unsubscribeProgress(listener: ProgressEmitterListener) {
        removeListener(listener)
    }

    fun progressFlow(): Flowable<Float> {
        return Flowable.create(::subscribeProgress, BackpressureStrategy.LATEST)
    }

    fun addListener(listener: FloatListener) {
        listenerLock.withLock {
            this.listeners.add(listener)
        }
    }

    fun removeListener(listener: FloatListener) {
        listenerLock.withLock {
            this.listeners.remove(listener)
        }
    }

    open fun advance(label: String?, value: Float, step: Float) {
        // Caps the phase share at step: value 0.5 with step 0.2 gives 0.1, and value 2 still gives
        // 0.2.
        val step = min(value * step, step)
        if (this.label != null && this.label != label) {
            // If phase 'a' ended at 0.2, then 'b' with value 0.5 and step 0.3 yields 0.2 + 0.15 =
            // 0.35.
            accumulated += lastStep
        }
        lastStep = step
        setProgress(accumulated + step)

        this.label = label

        listenerLock.withLock {
            listeners.forEach { it.onChanged(progress) }
        }
    }
}
