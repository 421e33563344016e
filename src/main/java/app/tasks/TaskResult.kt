/*
 * Result returned by a task's call, holding the task and an optional error.
 */
package app.tasks

open class TaskResult(
    private val task: Task
) {
    var error: Exception? = null
        private set

    fun setError(e: Exception?) {
        error = e
    }
}
