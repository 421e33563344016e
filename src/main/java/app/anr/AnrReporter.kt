package app.anr

import app.crash.ErrorReporter
import app.internal.SdkUtility
import app.reports.AnrFiles
import app.reports.AnrReport
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException

/**
 * Responsible for sending ANR reports
 */
object AnrReporter {

    /**
     * Makes start() take effect once per process; later calls return early.
     */
    private val started = AtomicBoolean(false)

    /**
     * Starts the ANR watchdog
     *
     * This will also send any accumulated reports if enabled
     */
    @Synchronized
    fun start() {
        if (ErrorReporter.isReported(this::class.java)) {
            return
        }

        try {
            // getAndSet flips the flag before any work, so a failure below still counts as started
            // and is not retried.
            if (started.getAndSet(true)) {
                return
            }

            // Send any pending reports, if applicable
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendReports()
            }

            AnrWatchdog.start()
        } catch (t: Throwable) {
            ErrorReporter.report(t, this::class.java)
        }
    }

    /**
     * Sends up to five pending reports and clears all pending reports once the upload succeeds.
     */
    fun sendReports() {
        if (ErrorReporter.isReported(this::class.java)) {
            return
        }
        try {
            if (SdkUtility.isReportingDisabled()) {
                return
            }

            // Files whose report is not valid are dropped here and are never cleared by the
            // callback below.
            val reports = AnrFiles
                .listAnrReportFiles()
                .map { AnrReport.Builder.load(it) }
                .filter { it.isValid() }
                .sortedWith(ReportComparator)

            val json = JSONArray()
            // Sends at most five. With 8 valid reports, only indices 0 to 4 in comparator order
            // are put in the array.
            for (i in (0 until reports.size.coerceAtMost(5))) {
                json.put(reports[i])
            }

            AnrFiles.sendReports("anr_reports", json, object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // Reports are cleared only when error is null and jsonObject has success set to
                        // true. A missing "success" key throws JSONException, which leaves every
                        // report in place.
                        if (response.error == null) {
                            val data = response.jsonObject
                            val success = data != null && data.getBoolean("success")
                            if (success) {
                                // Clears every loaded valid report, including any past the five
                                // that were sent.
                                for (report in reports) {
                                    report.clear()
                                }
                            }
                        }
                    } catch (ignored: JSONException) {
                    }
                }
            })
        } catch (t: Throwable) {
            ErrorReporter.report(t, this::class.java)
        }
    }

    /**
     * Orders reports by AnrReport's own compareTo.
     */
    private object ReportComparator : Comparator<AnrReport> {
        override fun compare(a: AnrReport, b: AnrReport) = a.compareTo(b)
    }
}
