package app.photo

import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskScheduler
import com.raltaren.android.model.ModelType
import java.util.concurrent.CountDownLatch

/**
 * Runs photo downloads: a whole area's photos for offline use (AreaPhotoSyncTask) and a refresh of
 * one area's or route's photo list (PhotoLoadTask).
 */
object ImageTaskQueue : TaskScheduler() {
    override fun onLevelChanged(old: Float, new: Float) {}

    private val listener = object : TaskListener {
        override fun onTaskStarted(task: Task) {
            refreshLevel(task)
        }

        override fun onTaskEnded(task: Task, error: Exception?) {
            removeTask(task)
        }

        override fun onTaskProgress(progress: Float, task: Task) {
            refreshIfTracked(task)
        }
    }

    /**
     * The running download of the area's photos, or a new one started now.
     */
    @Synchronized
    fun getOrCreateTask(areaId: Int): Task =
        findTask(areaId) ?: AreaPhotoSyncTask(areaId, CountDownLatch(1), listener).also { submitTask(it) }

    /**
     * The running download of the area's photos, or null when there is none.
     */
    fun findTask(areaId: Int): Task? = synchronized(activeTasks) {
        activeTasks.firstOrNull { it is AreaPhotoSyncTask && it.areaId == areaId }
    }

    fun enqueueDownload(modelId: Int, packageId: Int, modelType: ModelType) {
        submitTask(PhotoLoadTask(modelId, packageId, modelType, CountDownLatch(1), listener))
    }
}
