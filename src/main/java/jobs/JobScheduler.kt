package jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit

/**
 * Creates the app's jobs for android-job, and schedules them.
 */
class JobScheduler : JobCreator {

    override fun create(tag: String): Job? = when (tag) {
        JobType.PackageSync.tag -> PackageSyncJob()
        else -> null
    }

    companion object {
        /** Cancels every scheduled job. */
        fun reset() {
            JobManager.instance().cancelAll()
        }

        /** PackageSync runs once a day when a network is connected. */
        fun schedule(type: JobType) {
            when (type) {
                JobType.PackageSync -> JobRequest.Builder(type.tag)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule()
            }
        }
    }
}
