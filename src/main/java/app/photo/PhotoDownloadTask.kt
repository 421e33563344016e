/*
 * Fetches every image of one area or route over the network so that it ends up in the photo disk
 * cache. When the model is stale, its image list is first refreshed from the API. A missing model
 * ends the task with no error. A 404 on one image is logged and skipped, while any other failure
 * stops the loop and becomes the task's error.
 */
package app.photo

import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.PhotoModel
import com.raltaren.android.model.Route
import com.raltaren.android.model.isStale
import com.squareup.picasso.NetworkPolicy
import app.core.RealmProvider
import app.common.PhotoCache
import logging.Logger
import android.net.Uri
import units.ActivityType
import java.util.concurrent.CountDownLatch

class PhotoDownloadTask(
    private val modelId: Int,
    private val packageId: Int,
    private val modelType: ModelType,
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {

    /**
     * Equality uses the model id alone, so an area and a route that share an id compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is PhotoDownloadTask && other.modelId == modelId

    override fun hashCode(): Int = modelId

    override fun call(): TaskResult = downloadPhotos()

    private fun downloadPhotos(): TaskResult {
        val result = TaskResult(this)
        listener.onTaskStarted(this)
        RealmProvider.openMainRealm(AppServices).use { realm ->
            try {
                var model: PhotoModel? = if (modelType == ModelType.Area) {
                    realm.where(Area::class.java).equalTo("id", modelId).findFirst()
                } else {
                    realm.where(Route::class.java).equalTo("id", modelId).findFirst()
                }
                if (model!= null) {
                    // savePhotos replaces model.images in its own transaction, and images is read
                    // only after that refresh.
                    if (model.isStale()) {
                        PhotoLoadTask.savePhotos(realm, modelId, packageId, modelType)
                    }
                    val images = model.images
                    for (image in images) {
                        val url = Uri.parse(image.imageUrl(ActivityType.Climb))
                        try {
                            // get() loads synchronously and throws on failure. The network
                            // response is written to the disk cache, which is the offline store.
                            PhotoCache.picasso
                                .load(url)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .get()
                        } catch (e: Exception) {
                            // A missing photo (HTTP 404) is only logged; any other failure aborts the task
                            val msg = e.message
                            // A 404 is recognised only by the exception message containing "404";
                            // a null message counts as another failure.
                            var caught = false
                            if (msg != null && msg.contains("404")) {
                                caught = true
                            }
                            if (!caught) {
                                // Rethrowing leaves the loop, so the images after this one are not
                                // fetched; the outer catch records the error.
                                throw e
                            }
                            Logger.warn("404 error from photo url $url in area or route ${model.id}")
                        }
                    }
                }
            } catch (e: Exception) {
                result.setError(e)
                Logger.error(e, "Error downloading photos")
            }
        }
        // The listener is told before the latch is released, so a waiter woken by the latch, such
        // as AreaPhotoSyncTask, has already recorded the error.
        setError(result.error)
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
        return result
    }

}
