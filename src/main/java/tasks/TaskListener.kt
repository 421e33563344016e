package tasks

/**
 * Result of the splash screen's install and upgrade tasks. Both are called on the task's worker
 * thread.
 */
interface TaskListener {
    fun onSuccess()
    fun onError(error: Throwable)
}
