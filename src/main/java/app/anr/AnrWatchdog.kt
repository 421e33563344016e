/*
 * Polls every 500 ms on one background thread for an ANR in this app and saves a report for each
 * new one. AnrPollTask runs on the scheduler, gets the ActivityManager from the FacebookSdk
 * application context and passes it to checkForAnr. checkForAnr keeps only NOT_RESPONDING entries
 * whose uid matches this process, captures the main thread's stack trace and saves an AnrReport
 * when the trace differs from lastTrace. lastTrace is the only mutable state shared between polls.
 */
package app.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import app.crash.ErrorReporter
import app.reports.AnrFiles
import app.reports.AnrReport
import com.facebook.FacebookSdk
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AnrWatchdog {

    /**
     * Compared with each error-state uid so that other apps' ANRs are skipped.
     */
    private val myUid = Process.myUid()

    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * The last saved trace. An ANR that lasts across several polls yields the same trace each time
     * and is saved once.
     */
    private var lastTrace: String = ""

    private val pollTask = AnrPollTask

    /**
     * Checks for new ANRs
     *
     * @param manager ActivityManager instance
     */
    fun checkForAnr(manager: ActivityManager?) {
        if (ErrorReporter.isReported(this::class.java)) {
            return
        }

        try {
            // A null manager or a null error-state list ends the check with nothing saved.
            val processes = manager?.processesInErrorState ?: return
            for (process in processes) {
                if (process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && process.uid == myUid) {
                    val mainThread = Looper.getMainLooper().thread
                    val trace = AnrFiles.getStackTrace(mainThread)
                    if (trace != lastTrace && AnrFiles.isReportable(mainThread)) {
                        lastTrace = trace
                        AnrReport.Builder.fromAnr(process.shortMsg, trace).save()
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t, this::class.java)
        }
    }

    /**
     * Schedules the polling for ANR events
     */
    fun start() {
        if (ErrorReporter.isReported(this::class.java)) {
            return
        }
        try {
            // First poll runs at once, then every 500 ms. Each call schedules one more task on the
            // same thread.
            scheduler.scheduleAtFixedRate(pollTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            ErrorReporter.report(t, this::class.java)
        }
    }

    private object AnrPollTask : Runnable {
        override fun run() {
            if (ErrorReporter.isReported(this)) {
                return
            }

            try {
                val manager = FacebookSdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                checkForAnr(manager)
            } catch (ignored: Exception) {
            } catch (t: Throwable) {
                ErrorReporter.report(t, this)
            }
        }
    }
}
