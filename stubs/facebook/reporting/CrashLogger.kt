// Stand-in for the Facebook SDK's internal ExceptionAnalyzer written for this project: the
// stand-in SDK has no features to switch off after a crash, so the error is only logged.
package reporting

import android.util.Log

object CrashLogger {
    fun log(e: Throwable) {
        Log.e("CrashLogger", "Error in the Facebook SDK's code", e)
    }
}
