// Stand-in for Firebase Crashlytics' internal CrashlyticsReport written for this project: only the
// details of a process, as the session code builds them.
package report

/**
 * Unset fields build as an empty name, pid and importance 0 and false, where the real AutoValue
 * builder throws on missing properties.
 */
abstract class CrashReport {
    abstract class Session {
        abstract class Event {
            abstract class Application {
                class ProcessDetails private constructor(
                    val processName: String,
                    val pid: Int,
                    val importance: Int,
                    val isDefaultProcess: Boolean,
                ) {
                    class Builder {
                        private var processName = ""
                        private var pid = 0
                        private var importance = 0
                        private var defaultProcess = false

                        fun setProcessName(processName: String) = apply { this.processName = processName }
                        fun setPid(pid: Int) = apply { this.pid = pid }
                        fun setImportance(importance: Int) = apply { this.importance = importance }
                        fun setDefaultProcess(defaultProcess: Boolean) = apply { this.defaultProcess = defaultProcess }
                        fun build() = ProcessDetails(processName, pid, importance, defaultProcess)
                    }

                    companion object {
                        @JvmStatic
                        fun builder() = Builder()
                    }
                }
            }
        }
    }
}
