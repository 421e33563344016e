/*
 * Downloads photos for an area, every area below it and all their routes by running one
 * PhotoDownloadTask per model on a five-thread pool. runSync builds the tasks inside one Realm
 * session, submits them after that Realm is closed, and blocks on a latch that the tasks count
 * down. Each sub-task's listener records failures in a shared list and reports progress. finish
 * then takes the first recorded error and, only when there is none, stamps the area's download
 * date before notifying its own listener and latch.
 */
package app.photo

import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.PhotoModel
import io.realm.Realm
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.core.RealmProvider

class AreaPhotoSyncTask(
    val areaId: Int,
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {

    /**
     * Two tasks are equal when they target the same area id, whatever their latch or listener.
     */
    override fun equals(other: Any?): Boolean =
        other is AreaPhotoSyncTask && other.areaId == areaId

    override fun hashCode(): Int = areaId

    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    /**
     * Filled from pool threads through addError and read in finish only after the latch wait.
     */
    private val errors: MutableList<Exception> = ArrayList()

    @Synchronized
    fun addError(error: Exception) {
        errors.add(error)
    }

    @Throws(InterruptedException::class)
    override fun call(): TaskResult = runSync()

    @Throws(InterruptedException::class)
    fun runSync(): TaskResult {
        val photoDownloaderTasks = ArrayList<PhotoDownloadTask>()
        // Stays null when the area is not found; then no tasks run, the wait is skipped and finish
        // runs at once.
        var doneSignal: CountDownLatch? = null
        val result = TaskResult(this)
        RealmProvider.openMainRealm(AppServices).use { realm ->
            val area = realm.where(Area::class.java).equalTo("id", areaId).findFirst()
            val photoModels = ArrayList<PhotoModel>()
            if (area != null) {
                val areas = listOf(area) + area.allDescendantAreas
                // All areas are added before any route, so the list holds areas first and routes
                // after them.
                photoModels.addAll(areas)
                areas.forEach { photoModels.addAll(it.routes ?: listOf()) }
                // Each download gets the area's package id, or 0 when there is none.
                val packageId = area.packageRef?.id ?: 0
                // One count per model: the area, every area below it and all their routes. Each
                // PhotoDownloadTask counts down once when it ends.
                doneSignal = CountDownLatch(photoModels.size)
                val totalTasks = photoModels.size
                for (photoModel in photoModels) {
                    val photoDownloadTask = PhotoDownloadTask(
                        photoModel.id,
                        packageId,
                        if (photoModel is Area) ModelType.Area else ModelType.Route,
                        doneSignal!!,
                        object : TaskListener {
                            override fun onTaskStarted(task: Task) {}
                            override fun onTaskEnded(task: Task, e: Exception?) {
                                if (e != null) {
                                    this@AreaPhotoSyncTask.addError(e)
                                }
                                // Progress is the share of latch counts already spent when this
                                // task ends: with 10 models and a count of 4, it is (10 - 4) / 10
                                // = 0.6.
                                val count = doneSignal?.count ?: 0L
                                val progress = (totalTasks - count).toFloat() / totalTasks.toFloat()
                                advance("PROG", progress, 1f)
                            }

                            override fun onTaskProgress(progress: Float, task: Task) {}
                        }
                    )
                    photoDownloaderTasks.add(photoDownloadTask)
                }
            }
        }
        // Submitted only after the Realm above is closed; each PhotoDownloadTask opens its own
        // Realm on its pool thread.
        for (task in photoDownloaderTasks) {
            executor.submit(task)
        }
        doneSignal?.await()
        executor.shutdown()
        finish(result)
        return result
    }

    fun finish(result: TaskResult) {
        // Only the first error is reported; later failures stay in the list unused.
        result.setError(errors.firstOrNull())
        setError(result.error)
        // Only stamp the area as downloaded when every photo task succeeded
        if (error == null) {
            // Looks the area up again in a fresh Realm, because the one used in runSync is already
            // closed.
            RealmProvider.openMainRealm(AppServices).use { realm ->
                val area = realm.where(Area::class.java).equalTo("id", areaId).findFirst()

                try {
                    realm.executeTransaction { r -> stampDownloadDate(area, r) }
                } catch (e: Exception) {
                    result.setError(e)
                }
            }
        }
        // The listener gets result.error, which also covers a failed date stamp.
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
    }

    private fun stampDownloadDate(area: Area?, realm: Realm) {
        area?.downloadPhotosDate = Date()
    }
}
