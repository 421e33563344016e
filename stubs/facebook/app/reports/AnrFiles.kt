// Stand-in for the Facebook SDK's internal InstrumentUtility written for this project: the saved
// ANR report files (under "instrument" in the app's files dir) and thread stack traces. The Graph
// API can't be reached here, so an upload is answered, on the main thread, with an error.
package app.reports

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookRequestError
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import java.io.File
import org.json.JSONArray

object AnrFiles {
    internal fun directory(): File = File(FacebookSdk.getApplicationContext().filesDir, "instrument")

    fun listAnrReportFiles(): List<File> =
        directory().listFiles { file -> file.name.matches(Regex("^anr_log_[0-9]+\\.json$")) }?.toList() ?: emptyList()

    fun sendReports(key: String, reports: JSONArray, callback: GraphRequest.Callback) {
        Handler(Looper.getMainLooper()).post {
            callback.onCompleted(GraphResponse(null, FacebookRequestError(-1, null, "The Graph API can't be reached.")))
        }
    }

    /** The thread's stack as a JSON array of frames. */
    fun getStackTrace(thread: Thread): String {
        val frames = JSONArray()
        thread.stackTrace.forEach { frames.put(it.toString()) }
        return frames.toString()
    }

    /** Whether the Facebook SDK's code is on the thread's stack. */
    fun isReportable(thread: Thread): Boolean = thread.stackTrace.any { it.className.startsWith("com.facebook.") }
}
