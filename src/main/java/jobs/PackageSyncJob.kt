package jobs

import app.sync.PackageSyncManager
import com.evernote.android.job.Job
import java.util.concurrent.CountDownLatch

/**
 * Refreshes the package list from the server when it is out of date, then installs, removes and
 * updates packages as their states ask. Waits until the package tasks have finished.
 */
class PackageSyncJob : Job() {

    override fun onRunJob(params: Params): Result {
        val done = CountDownLatch(1)
        var failed = false
        PackageSyncManager.cachePackagesIfNeeded { error ->
            if (error != null) {
                failed = true
                done.countDown()
            } else {
                PackageSyncManager.syncPackages(PackageSyncManager.UpdateMode.UpdateAll, emptyList()) { _, errors ->
                    failed = errors.isNotEmpty()
                    done.countDown()
                }
            }
        }
        done.await()
        return if (failed) Result.FAILURE else Result.SUCCESS
    }
}
