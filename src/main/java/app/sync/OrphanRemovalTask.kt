/*
 * Runs as a sync task that deletes every stored area, route, image, comment, access note, tick and
 * trail whose packageRef is null. Before deleting, it evicts the cached photos of orphaned areas
 * and routes that had downloaded them. call reports start, progress and end to the listener and
 * counts down the shared latch. removeOrphans performs all deletions in one Realm transaction,
 * which is cancelled if anything throws.
 */
package app.sync

import app.common.PhotoCache
import app.core.RealmProvider
import logging.Logger
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskResult
import com.raltaren.android.AppServices
import com.raltaren.android.model.AccessNote
import com.raltaren.android.model.Area
import com.raltaren.android.model.Comment
import com.raltaren.android.model.Image
import com.raltaren.android.model.PhotoModel
import com.raltaren.android.model.Route
import com.raltaren.android.model.Tick
import com.raltaren.android.model.Trail
import sync.AreaBookmarkStore
import units.ActivityType
import java.util.concurrent.CountDownLatch

/**
 * Removes area/route/image/comment/access-note/tick/trail objects that have no packageRef.
 */
class OrphanRemovalTask(doneSignal: CountDownLatch, listener: TaskListener) : Task(doneSignal, listener) {

    init {
        weight = 100
    }

    /**
     * Errors are caught and returned in the result instead of thrown. The latch is counted down
     * before onTaskEnded, so a waiting thread may resume before the listener hears that the task
     * ended.
     */
    override fun call(): TaskResult {
        listener.onTaskStarted(this)
        Logger.info("Removing orphans")
        val result = TaskResult(this)
        try {
            removeOrphans()
        } catch (e: Exception) {
            result.setError(e)
        }
        listener.onTaskProgress(1f, this)
        doneSignal.countDown()
        setError(result.error)
        listener.onTaskEnded(this, result.error)
        return result
    }

    fun removeOrphans() {
        val realm = RealmProvider.openMainRealm(AppServices)
        try {
            realm.beginTransaction()
            // Photo URLs are gathered next, before any deletion, because the image lists are read
            // through the orphaned areas and routes themselves.
            advance("Remove", 0f, 1f)
            // The downloaded photos of orphaned areas and routes are removed from the photo cache.
            buildList<PhotoModel> {
                addAll(realm.where(Area::class.java).isNull("packageRef")
                    .isNotNull("downloadPhotosDate").findAll())
                addAll(realm.where(Route::class.java).isNull("packageRef")
                    .isNotNull("downloadPhotosDate").findAll())
            }.flatMap { it.images }.flatMap { listOf(it.imageUrl(ActivityType.Climb), it.thumbnailUrl(ActivityType.Climb)) }
                .let { PhotoCache.removeImages(it.toSet()) }
            realm.where(Area::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            // Progress moves by one seventh after each of the seven type deletions.
            advance("Remove", 1f / 7f, 1f)
            realm.where(Route::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 2f / 7f, 1f)
            realm.where(Image::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 3f / 7f, 1f)
            realm.where(Comment::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 4f / 7f, 1f)
            realm.where(AccessNote::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 5f / 7f, 1f)
            realm.where(Tick::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 6f / 7f, 1f)
            realm.where(Trail::class.java).isNull("packageRef").findAll().deleteAllFromRealm()
            advance("Remove", 7f / 7f, 1f)

            // A bookmark error is only logged, so the deletions are still committed.
            val e = AreaBookmarkStore.removeStaleBookmarks(realm)
            if (e != null) Logger.error(e, "Error syncing bookmarks")

            realm.commitTransaction()
            advance("Remove", 7f / 7f, 1f)
        } catch (e: Exception) {
            Logger.error(e, "Error removing orphaned objects")
            throw e
        } finally {
            // After a failed step this rolls back every deletion made so far; after a commit no
            // transaction is open and only the close runs.
            if (realm.isInTransaction) realm.cancelTransaction()
            realm.close()
        }
    }
}
