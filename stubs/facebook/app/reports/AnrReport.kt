// Stand-in for the Facebook SDK's internal InstrumentData written for this project: an ANR or
// crash-shield report, kept as a JSON file in the app's files dir (see AnrFiles) until cleared.
package app.reports

import com.facebook.GraphRequest
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps ANR and crash-shield reports as JSON files named by type prefix and timestamp in seconds.
 * In this stub, send never clears the file, because AnrFiles.sendReports always answers with an
 * error, unlike the Facebook SDK, whose Graph upload can succeed.
 */
class AnrReport private constructor(
    private val file: File,
    private val type: Type,
    private val cause: String?,
    private val stackTrace: String?,
    private val timestamp: Long?,
) : Comparable<AnrReport> {

    enum class Type(val prefix: String) { AnrReport("anr_log_"), CrashShield("crash_shield_log_") }

    fun isValid(): Boolean = stackTrace != null && timestamp != null && (type == Type.AnrReport || cause != null)

    /** Newest first, as in the SDK. */
    override fun compareTo(other: AnrReport): Int {
        val ts = timestamp ?: return -1
        val otherTs = other.timestamp ?: return 1
        return otherTs.compareTo(ts)
    }

    fun save() {
        if (!isValid()) return
        file.parentFile?.mkdirs()
        file.writeText(toString())
    }

    fun clear() {
        file.delete()
    }

    /** Saves the report and uploads it; it is cleared once the upload succeeds. */
    fun send() {
        save()
        AnrFiles.sendReports("crash_reports", JSONArray().put(JSONObject(toString())), GraphRequest.Callback { response ->
            if (response.error == null && response.jsonObject?.optBoolean("success") == true) clear()
        })
    }

    override fun toString(): String = JSONObject()
        .put("type", type.name)
        .put("reason", cause)
        .put("callstack", stackTrace)
        .put("timestamp", timestamp)
        .toString()

    object Builder {
        fun load(file: File): AnrReport {
            val json = try { JSONObject(file.readText()) } catch (e: JSONException) { JSONObject() }
            val type = if (file.name.startsWith(Type.CrashShield.prefix)) Type.CrashShield else Type.AnrReport
            val timestamp = if (json.has("timestamp")) json.optLong("timestamp") else null
            return AnrReport(file, type, json.optString("reason", null), json.optString("callstack", null), timestamp)
        }

        fun fromAnr(cause: String?, trace: String?): AnrReport = create(Type.AnrReport, cause, trace)

        fun report(e: Throwable, type: Type): AnrReport = create(type, (e.cause ?: e).toString(), e.stackTraceToString())

        private fun create(type: Type, cause: String?, trace: String?): AnrReport {
            val timestamp = System.currentTimeMillis() / 1000
            return AnrReport(File(AnrFiles.directory(), "${type.prefix}$timestamp.json"), type, cause, trace, timestamp)
        }
    }
}
