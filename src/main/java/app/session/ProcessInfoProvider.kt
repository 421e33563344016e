/*
 * Builds crash-report process details for the running app. getSameUidProcesses lists running
 * processes with the app's uid and marks as default the one named like
 * applicationInfo.processName. The currentProcess extension picks this process out of that list by
 * pid. If the process is not found, currentProcess falls back to buildDetails with getProcessName,
 * leaving importance 0 and default false.
 */
package app.session

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import report.CrashReport

/**
 * Utility class for collecting information about the current process.
 */
internal object ProcessInfoProvider {
    @JvmOverloads
    fun buildDetails(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): CrashReport.Session.Event.Application.ProcessDetails {
        return CrashReport.Session.Event.Application.ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefaultProcess)
            .build()
    }

    fun getSameUidProcesses(context: Context): List<CrashReport.Session.Event.Application.ProcessDetails> {
        val uid = context.applicationInfo.uid
        val mainProcessName = context.applicationInfo.processName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null runningAppProcesses gives an empty list, so the
        // result is empty and currentProcess uses the fallback.
        val processes = activityManager?.runningAppProcesses ?: listOf()

        // filterNotNull drops null entries from the platform list; only entries whose uid equals
        // this app's uid are kept.
        return processes.filterNotNull().filter { it.uid == uid }.map { process ->
            CrashReport.Session.Event.Application.ProcessDetails.builder()
                .setProcessName(process.processName)
                .setPid(process.pid)
                .setImportance(process.importance)
                .setDefaultProcess(process.processName == mainProcessName)
                .build()
        }
    }

    // Falls back to details built from the process name and pid when the process is not listed
    val Context.currentProcess: CrashReport.Session.Event.Application.ProcessDetails get() = getSameUidProcesses(this).find { it.pid == android.os.Process.myPid() } ?: buildDetails(getProcessName(), android.os.Process.myPid())

    private fun getProcessName(): String {
       // Android 13 and later read the name directly; Android 9 to 12 use
       // Application.getProcessName, with null mapped to an empty string; older versions always
       // get an empty string.
       return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> android.os.Process.myProcessName()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
            else -> ""
        }
    }
}
