package app.photo

import app.common.PhotoCacheIndex
import app.core.RealmProvider
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.Image
import java.util.concurrent.CountDownLatch
import units.ActivityType

/**
 * Deletes the downloaded photos of a package's images and clears the download dates of its areas,
 * before the package itself is removed. A failure is the task's error.
 */
class PackagePhotoRemovalTask(
    val packageId: Int,
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {

    override fun call(): TaskResult {
        listener.onTaskStarted(this)
        val result = TaskResult(this)
        try {
            RealmProvider.openMainRealm(AppServices).use { realm ->
                // Each image is stored under two keys, its medium and its thumbnail URL.
                val urls = realm.where(Image::class.java).equalTo("packageRef.id", packageId).findAll()
                    .flatMap { listOf(it.imageUrl(ActivityType.Climb), it.thumbnailUrl(ActivityType.Climb)) }
                PhotoCacheIndex().removeEntries(urls.toSet())
                realm.executeTransaction {
                    realm.where(Area::class.java).equalTo("packageRef.id", packageId).findAll()
                        .forEach { it.downloadPhotosDate = null }
                }
            }
        } catch (e: Exception) {
            result.setError(e)
        }
        setError(result.error)
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
        return result
    }
}
