package app.login2

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A class holding reusable objects to hot-start the Custom Tab.
 */
class ChromeTabsConnection : CustomTabsServiceConnection() {

    override fun onCustomTabsServiceConnected(name: ComponentName, newClient: CustomTabsClient) {
        // The browser is warmed before the client is stored, so warmUp below can open a session at
        // once.
        newClient.warmup(0)
        customTabsClient = newClient
        warmUp()
    }

    override fun onServiceDisconnected(componentName: ComponentName) {}

    companion object {
        /**
         * Client and session live in the companion, so every connection shares them; the lock
         * guards the session.
         */
        private var customTabsClient: CustomTabsClient? = null
        private var session: CustomTabsSession? = null
        private val lock = ReentrantLock()

        // Opens a session on the connected client unless one is already prepared.
        private fun warmUp() {
            lock.withLock {
                if (session == null) {
                    customTabsClient?.let {
                        session = it.newSession(null)
                    }
                }
            }
        }

        /**
         * Takes the prepared session and clears it.
         *
         * @return The prepared session, null if there is none.
         */
        fun takeSession(): CustomTabsSession? {
            lock.withLock {
                val s = session
                // Clearing hands the session to one caller only; a later warmUp opens a fresh one.
                session = null
                return s
            }
        }

        /**
         * Sends a hint to the browser that the given [url] was likely to be
         * navigated to soon.
         */
        @JvmStatic
        fun mayLaunchUrl(url: Uri) {
            // With no connected client, warmUp opens nothing and the hint is silently dropped.
            warmUp()
            lock.withLock {
                session?.mayLaunchUrl(url, null, null)
            }
        }
    }

}
