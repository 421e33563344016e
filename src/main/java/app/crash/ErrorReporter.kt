/*
 * Once enable() is called, report() records the object in a weak set that isReported() checks
 * later. When the SDK's automatic event logging is on, it also logs the error and sends a crash
 * report. It then passes the error to postCrashOnMain, which posts only when isEnabled() returns
 * true.
 */
package app.crash

import com.facebook.FacebookSdk
import app.reports.AnrReport
import reporting.CrashLogger
import java.util.Collections
import java.util.WeakHashMap

object ErrorReporter {

    private var enabled = false
    /**
     * Weak keys let a reported object be garbage-collected, and its entry goes with it.
     */
    private val reportedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    fun enable() {
        enabled = true
    }

    fun report(e: Throwable, o: Any) {
        if (!enabled) return
        reportedObjects.add(o)

        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            CrashLogger.log(e)
            AnrReport.Builder.report(e, AnrReport.Type.CrashShield).send()
        }

        postCrashOnMain(e)
    }

    fun isEnabled(): Boolean = false

    fun isReported(o: Any): Boolean {
        return reportedObjects.contains(o)
    }

    fun postCrashOnMain(e: Throwable) {
        if (isEnabled()) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                throw RuntimeException(e)
            }
        }
    }
}
