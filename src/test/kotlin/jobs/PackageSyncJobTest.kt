/*
 * Backdates the installed Granite Hollow, then runs the single scheduled PackageSync job request
 * through android-job's JobProxy.Common on a worker thread, the same way its job service runs
 * jobs. The job must return SUCCESS, the package must no longer need an update, and the reinstall
 * must leave the six routes in place.
 */
package jobs

import app.core.RealmProvider
import app.packages.InstallInfo
import app.sync.granite
import app.sync.StandInServerRule
import app.sync.idleUntil
import app.sync.installGraniteHollow
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.raltaren.android.App
import com.raltaren.android.AppServices
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PackageSyncJobTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun theScheduledJobUpdatesAnInstalledPackageOlderThanTheServersBuild() {
        installGraniteHollow()
        // The installed copy predates the server's build.
        RealmProvider.openPackageRealm(AppServices).use { realm ->
            realm.beginTransaction()
            // Only installDate is reset to the epoch; the assertion below confirms that this alone
            // makes the package need an update.
            realm.where(Package::class.java).equalTo("id", 1).findFirst()!!.installDate = Date(0)
            realm.commitTransaction()
        }
        assertTrue(InstallInfo.needsUpdate(granite()))

        // Run the scheduled request the way android-job's job service does.
        val request = JobManager.instance().getAllJobRequestsForTag(JobType.PackageSync.tag).single()
        var result: Job.Result? = null
        // The job runs on its own thread because executing the request blocks until the job ends,
        // while idleUntil keeps draining the main looper in the meantime.
        val worker = thread {
            val common = JobProxy.Common(App.sharedApp, JobCat("test"), request.jobId)
            result = common.executeJobRequest(common.getPendingRequest(true, false)!!, null)
        }
        // Under the Java memory model, once isAlive returns false the worker's write to result is
        // visible to this thread, so the read below needs no further synchronization.
        idleUntil { !worker.isAlive }

        assertEquals(Job.Result.SUCCESS, result)
        assertFalse(InstallInfo.needsUpdate(granite()))
        RealmProvider.openMainRealm(AppServices).use { assertEquals(6L, it.where(Route::class.java).count()) }
    }
}
