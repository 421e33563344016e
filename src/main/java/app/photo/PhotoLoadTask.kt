/*
 * Loads the image list of one area or route from the API and stores it in Realm, replacing the
 * model's images. loadPhotos wraps savePhotos as a task that logs and records any failure, then
 * notifies its listener and counts down its latch. savePhotos is also called directly by
 * PhotoDownloadTask for stale models. The API client is built on first use and shared, with HTTP
 * caching turned off.
 */
package app.photo

import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.Image
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.PhotoModel
import com.raltaren.android.model.Route
import app.core.RealmProvider
import logging.Logger
import app.core.RaltaRenApi
import okhttp3.OkHttpClient
import io.realm.Realm
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.api.ApiError

class PhotoLoadTask(
    private val modelId: Int,
    private val packageId: Int,
    private val modelType: ModelType,
    doneSignal: CountDownLatch,
    listener: TaskListener
) : Task(doneSignal, listener) {

    /**
     * Equality uses the model id alone, whatever the model type.
     */
    override fun equals(other: Any?): Boolean =
        other is PhotoLoadTask && other.modelId == modelId

    override fun hashCode(): Int = modelId

    override fun call(): TaskResult = loadPhotos()

    private fun loadPhotos(): TaskResult {
        val result = TaskResult(this)
        listener.onTaskStarted(this)
        RealmProvider.openMainRealm(AppServices).use { realm ->
            try {
                savePhotos(realm, modelId, packageId, modelType)
            } catch (e: Exception) {
                result.setError(e)
                Logger.error(e, "Error loading photos")
            }
        }
        setError(result.error)
        listener.onTaskEnded(this, result.error)
        doneSignal.countDown()
        return result
    }

    companion object {
        /**
         * The OkHttp client is built with no cache, so each request for an image list goes to the
         * server.
         */
        private val apiLazy = lazy {
            val config = AppServices.createApi()
            config.setClient(OkHttpClient.Builder().cache(null).build())
            config
        }

        @Throws(ApiError::class)
        fun savePhotos(realm: Realm, modelId: Int, packageId: Int, modelType: ModelType) {
            val api = getApi()
            val images = api.getImages(modelId, packageId, modelType)
            // An empty response leaves the stored images and the sync date unchanged.
            if (images.size > 0) {
                try {
                    realm.beginTransaction()
                    val model: PhotoModel? = if (modelType == ModelType.Area) {
                        realm.where(Area::class.java).equalTo("id", modelId).findFirst()
                    } else {
                        realm.where(Route::class.java).equalTo("id", modelId).findFirst()
                    }
                    if (model != null) {
                        val storedImages = ArrayList<Image>(images.size)
                        for (image in images) {
                            // Upserts each image by its primary key and gives it the model's
                            // package reference.
                            val storedImage = realm.copyToRealmOrUpdate(image)
                            storedImage.packageRef = model.packageRef
                            storedImages.add(storedImage)
                        }
                        // Clearing before adding replaces the whole list, so images the API no
                        // longer returns are unlinked from the model but not deleted.
                        model.images.clear()
                        model.images.addAll(storedImages)
                        model.saveLastPhotoSync(Date())
                    }
                    realm.commitTransaction()
                } finally {
                    // A transaction is still open here only when something threw before the
                    // commit; its changes are then rolled back and the exception still propagates.
                    if (realm.isInTransaction) {
                        realm.cancelTransaction()
                    }
                }
            }
        }

        private fun getApi(): RaltaRenApi = apiLazy.value
    }
}
