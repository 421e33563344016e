/*
 * Drives package install, update and removal by changing package states in a Realm database and
 * queuing background tasks on the inherited scheduler. The public entry points update a package's
 * stored state under the object's lock and then call syncPackages. That method scans all packages
 * in one transaction, sets a download state on those needing work, and submits one PackageSyncTask
 * per chosen id. An AwaitTask sharing a latch with those tasks then runs orphan removal when
 * needed, area statistics and the caller's callback. Catalog caching runs separately, gated by an
 * expiry check.
 */
package app.sync

import analytics.AnalyticsEvents
import app.common.RealmCompaction
import app.core.RealmProvider
import app.photo.PackagePhotoRemovalTask
import app.tasks.AwaitTask
import app.tasks.Task
import app.tasks.TaskListener
import app.tasks.TaskScheduler
import cache.Expirable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState
import io.realm.kotlin.where
import logging.Logger
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import sync.PackageSyncTask

/**
 * Singleton scheduler. Public methods lock on the object itself, and Kotlin monitors are
 * reentrant, so nested calls such as selectPackage into syncAllPackages, or the scan into
 * findTaskForPackage, do not block.
 */
object PackageSyncManager: TaskScheduler() {
    /**
     * Expiry source for catalog caching. A null value makes cachePackagesIfNeeded always cache.
     */
    private var cacheState: Expirable? = AppPreferences

    /**
     * Marks a package Selected when it is Available, or when it is Selected but its download
     * errored, which lets a failed install be retried. A full sync with no updates and an empty
     * callback follows in every case, even when the id is not found or the state is left
     * unchanged.
     */
    fun selectPackage(packageId: Int) {
        synchronized(this) {
            RealmProvider.openPackageRealm(AppServices).use { packagesRealm ->
                val pack = packagesRealm.where<Package>()
                    .equalTo("id", packageId)
                    .findFirst()

                if (pack != null) {
                    if (InstallInfo.packageStateOf(pack) == PackageState.Available ||
                            (InstallInfo.packageStateOf(pack) == PackageState.Selected && InstallInfo.downloadStateOf(pack) == DownloadState.Errored)) {
                        try {
                            // The analytics event fires only after the commit succeeds. If
                            // setPackageState or the commit throws, the catch cancels the open
                            // transaction before the realm is closed by use.
                            packagesRealm.beginTransaction()
                            InstallInfo.setPackageState(pack, PackageState.Selected)
                            packagesRealm.commitTransaction()

                            AnalyticsEvents.packageInstalled(packageId, pack.title)
                        } catch (e: Exception) {
                            Logger.error(e, "Error selecting package")
                            if (packagesRealm.isInTransaction) {
                                packagesRealm.cancelTransaction()
                            }
                        }
                    }
                }
            }

            syncAllPackages { _, _ ->

            }
        }
    }

    /**
     * Removes the package's photos first. The package is marked PendingDelete and a sync is
     * started only when the photo task ends without error. Only a Selected package with no
     * download state, or an errored one, is marked, so a package mid-install or mid-update is left
     * as it is.
     */
    fun removePackage(packageId: Int) {
        synchronized(this) {
            val globalListener = object : TaskListener {
                override fun onTaskStarted(task: Task) {
                    refreshLevel(task)
                }

                override fun onTaskEnded(task: Task, error: Exception?) {
                    removeTask(task)

                    if (error != null) {
                        Logger.warn("Error removing photos, canceling package removal")
                    } else {
                        RealmProvider.openPackageRealm(AppServices).use { packagesRealm ->
                            val pack = packagesRealm.where<Package>()
                                .equalTo("id", packageId)
                                .findFirst()

                            if (pack != null) {
                                val pstate = InstallInfo.packageStateOf(pack)
                                if (pstate == PackageState.Selected &&
                                        (InstallInfo.downloadStateOf(pack) == null || InstallInfo.downloadStateOf(pack) == DownloadState.Errored)) {
                                    try {
                                        packagesRealm.executeTransaction {
                                            InstallInfo.setPackageState(pack, PackageState.PendingDelete)
                                        }
                                    } catch (e: Exception) {
                                        Logger.error(e, "Error marking package for removal")
                                        if (packagesRealm.isInTransaction) {
                                            packagesRealm.cancelTransaction()
                                        }
                                    }
                                }
                            }
                        }

                        syncAllPackages { _, _ ->

                        }
                    }
                }

                override fun onTaskProgress(level: Float, task: Task) {
                }
            }

            val latch = CountDownLatch(1)

            submitTask(PackagePhotoRemovalTask(packageId, latch, globalListener))
        }
    }

    /**
     * Filters only updates: None queues none, UpdateAll queues every package needing one, and
     * UpdateListed queues only ids in allowedUpdateIds. Installs and removals are queued
     * regardless of the mode.
     */
    enum class UpdateMode {
        None,
        UpdateAll,
        UpdateListed
    }

    /**
     * Called from the sync completion listener when a Removing or Updating package was seen during
     * the scan. The listener only ties the task into the scheduler's tracking.
     */
    private fun removeOrphans() {
        val latch = CountDownLatch(1)

        submitTask(OrphanRemovalTask(
            latch,
            object : TaskListener {
                override fun onTaskStarted(task: Task) {
                    refreshLevel(task)
                }

                override fun onTaskEnded(task: Task, error: Exception?) {
                    removeTask(task)
                }

                override fun onTaskProgress(level: Float, task: Task) {
                    refreshIfTracked(task)
                }
            }))
    }

    /**
     * The lock covers the scan and task submission, but the tasks run later. The callback fires
     * from the AwaitTask's end listener, or immediately with 0 when nothing was selected or the
     * scan threw.
     */
    fun syncPackages(updateMode: UpdateMode, allowedUpdateIds: List<Int>, callback: (Int, List<Exception>)->Unit) {
        synchronized(this) {
            FirebaseCrashlytics.getInstance().log("PackageSyncManager.syncPackages")

            // Stays null if the scan throws before the ids are computed. That case reaches
            // callback(0, errors) with an empty list, the same as a scan that found no work.
            var selectedIds: List<Int>? = null
            var pendingRemoval = false

            val packagesRealm = RealmProvider.openPackageRealm(AppServices)
            try {
                // One transaction covers every state change, so the new download states and the
                // selected ids are committed together. On any exception, finally cancels the
                // transaction and nothing is queued.
                packagesRealm.beginTransaction()
                val packsAdding: MutableSet<Package> = mutableSetOf()
                val packs = packagesRealm.where<Package>().findAll()

                for (pack in packs) {
                    var add = false

                    if (InstallInfo.isDownloading(pack)) {
                        // A package left Installing or Updating is queued again only if no PackageSyncTask
                        // for its id is still active. This keeps duplicate tasks off the scheduler.
                        add = findTaskForPackage(pack.id) == null
                    } else if (InstallInfo.needsInstall(pack)) {
                        // Install is checked before removal and update, so each package gets at
                        // most one new download state per pass.
                        InstallInfo.setDownloadState(pack, DownloadState.Installing)
                        add = true
                    } else if (InstallInfo.needsRemoval(pack)) {
                        InstallInfo.setDownloadState(pack, DownloadState.Removing)
                        add = true
                    } else if (InstallInfo.needsUpdate(pack)) {
                        // For example, UpdateListed with [5]: package 5 needing an update becomes
                        // Updating and is queued, while package 6 needing an update is left
                        // untouched.
                        if ((updateMode == UpdateMode.UpdateAll || (updateMode == UpdateMode.UpdateListed && allowedUpdateIds.contains(pack.id)))) {
                            InstallInfo.setDownloadState(pack, DownloadState.Updating)
                            add = true
                        }
                    }

                    // The state is read after the branches, so packages already Removing or
                    // Updating from an earlier pass also set the flag, not just the ones changed
                    // now.
                    pendingRemoval = pendingRemoval || InstallInfo.downloadStateOf(pack) == DownloadState.Removing || InstallInfo.downloadStateOf(pack) == DownloadState.Updating

                    if (add) {
                        Logger.info("Adding " + pack.title + " ni=" + InstallInfo.needsInstall(pack) + ", nu=" + InstallInfo.needsUpdate(pack) + ", nd=" + InstallInfo.needsRemoval(pack))
                        packsAdding.add(pack)
                    }
                }

                // These counts feed only the log and crash log message below.
                val installed = packs.filter { pack -> InstallInfo.packageStateOf(pack) == PackageState.Selected && pack.localFile != null }.count()
                val installing = packs.filter { pack -> InstallInfo.downloadStateOf(pack) == DownloadState.Installing }.count()
                val updating = packs.filter { pack -> InstallInfo.downloadStateOf(pack) == DownloadState.Updating }.count()

                val message = "Syncing ${packsAdding.size} packages, installed=$installed installing=$installing updating=$updating";
                Logger.info(message)
                FirebaseCrashlytics.getInstance().log(message)

                // Plain ids are copied out because managed Realm objects cannot be used once the
                // realm is closed in finally.
                selectedIds = packsAdding.map { pack -> pack.id }
                packagesRealm.commitTransaction()
            } catch (e: Exception) {
                Logger.error(e, "Error syncing packages")
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                if (packagesRealm.isInTransaction) {
                    packagesRealm.cancelTransaction()
                }
                packagesRealm.close()
            }

            // Separate tasks' listeners add to this list, so it is wrapped for concurrent adds.
            val errors: MutableList<Exception> = Collections.synchronizedList(mutableListOf<Exception>())

            if (selectedIds != null && selectedIds!!.isNotEmpty()) {
                // Sized to the number of PackageSyncTasks sharing it. For example, 3 ids give a
                // count of 3, which the AwaitTask waits on.
                val latch = CountDownLatch(selectedIds!!.size)

                val taskListener = object : TaskListener {
                    override fun onTaskStarted(task: Task) {
                        refreshLevel(task)
                    }

                    override fun onTaskEnded(task: Task, error: Exception?) {
                        if (error != null) {
                            errors.add(error)
                        }

                        removeTask(task)
                    }

                    override fun onTaskProgress(level: Float, task: Task) {
                        refreshIfTracked(task)
                    }
                }

                val globalListener = object : TaskListener {
                    override fun onTaskStarted(task: Task) {
                        refreshLevel(task)
                    }

                    // The count passed to the callback is the number of selected ids, not the
                    // number of successes. For example, 3 selected with one failure gives
                    // callback(3, [error]).
                    override fun onTaskEnded(task: Task, error: Exception?) {
                        removeTask(task)

                        if (pendingRemoval) {
                            removeOrphans()
                        }

                        computeAreaStats(selectedIds!!)

                        callback(selectedIds!!.count(), errors)
                    }

                    override fun onTaskProgress(level: Float, task: Task) {
                        refreshIfTracked(task)
                    }
                }

                val tasks = selectedIds!!.map {
                    PackageSyncTask(it, latch, taskListener)
                }

                for (task in tasks) {
                    submitTask(task)
                }

                // Waits on the latch until every package task has finished
                submitTask(AwaitTask(latch, globalListener))

                // Marked as soon as the tasks are submitted, before any of them finishes.
                RealmCompaction.markDirty()
            } else {
                // Reached when the scan failed or no package needed work.
                callback(0, errors)
            }
        }
    }

    /**
     * Sync without updates: only pending installs, removals and unfinished downloads are queued.
     */
    fun syncAllPackages(callback: (Int, List<Exception>)->Unit) {
        syncPackages(UpdateMode.None, emptyList(), callback)
    }

    /**
     * Updates one package, but the same scan also queues any other pending installs or removals,
     * since the mode filters only updates.
     */
    fun updatePackage(packageId: Int) {
        synchronized(this) {
            syncPackages(UpdateMode.UpdateListed, listOf(packageId)) { _, _ ->

            }
        }
    }

    /**
     * Scheduler level changes are not acted on here.
     */
    override fun onLevelChanged(old: Float, new: Float) {
    }

    fun computeAreaStats(packageIds: List<Int>) {
        // A single AreaStatsTask receives a latch counted to the number of ids.
        val latch = CountDownLatch(packageIds.size)
        submitTask(AreaStatsTask(packageIds, latch, object : TaskListener {
            override fun onTaskStarted(task: Task) {
                refreshLevel(task)
            }

            override fun onTaskEnded(task: Task, error: Exception?) {
                removeTask(task)
            }

            override fun onTaskProgress(level: Float, task: Task) {
                refreshIfTracked(task)
            }
        }))
    }

    fun cachePackagesIfNeeded(callback: (Exception?) -> Unit) {
        // Copied to a local so the null check smart-casts; a mutable property would not.
        val cacheState = this.cacheState

        if (cacheState == null || cacheState.isCacheExpired) {
            Logger.info("Caching packages, last cache date = " + AppPreferences.lastPackageCacheDate)

            val globalListener = object : TaskListener {
                override fun onTaskStarted(task: Task) {
                    refreshLevel(task)
                }

                override fun onTaskEnded(task: Task, error: Exception?) {
                    // Only a successful run records the date, so a failed attempt is retried on
                    // the next call. The callback receives the error either way.
                    if (error == null) {
                        AppPreferences.lastPackageCacheDate = Date()
                    }
                    removeTask(task)

                    callback(error)
                }

                override fun onTaskProgress(level: Float, task: Task) {
                    refreshIfTracked(task)
                }
            }

            submitTask(PackageCatalogTask(CountDownLatch(1), globalListener))
        } else {
            Logger.info("Not caching packages, last cache date = " + AppPreferences.lastPackageCacheDate)
            // The callback runs synchronously on the caller's thread with no error.
            callback(null)
        }
    }

    /**
     * Returns the first active PackageSyncTask for the id, or null if there is none.
     */
    fun findTaskForPackage(packageId: Int): PackageSyncTask? {
        // Takes the same lock as the sync methods. Because the lock is reentrant, the call from
        // inside the syncPackages scan proceeds.
        synchronized(this) {
            for (task in activeTasks) {
                if (task is PackageSyncTask && task.packageId == packageId) {
                    return task
                }
            }
            return null
        }
    }
}
