/*
 * Keeps one process-wide private flag that markInitialized sets to true.
 */
package app.startup

object StartupFlag {
    private val canonicalName = StartupFlag::class.java.canonicalName
    private var initialized = false

    @JvmStatic
    fun markInitialized() {
        initialized = true
    }
}
