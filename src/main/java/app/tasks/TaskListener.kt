/*
 * Callbacks a task invokes when it starts, when it ends with its error, and on progress.
 */
package app.tasks

interface TaskListener {
    fun onTaskStarted(task: Task)
    fun onTaskEnded(task: Task, error: Exception?)
    fun onTaskProgress(progress: Float, task: Task)
}
