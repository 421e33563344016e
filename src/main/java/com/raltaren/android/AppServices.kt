/*
 * Holds process-wide services and settings: version strings, the device id, the analytics and
 * Braze instances, fixed limits and schema versions, and two coroutine scopes. Its property
 * initializers read App.sharedApp, so the object must first be touched after App.onCreate has set
 * it. initialize starts the asynchronous device-id fetch and creates the analytics and Braze
 * instances once. createApi then builds a client from whatever values are current when it is
 * called. When a Braze session starts, Braze is pointed at the stored user's onxId.
 */
package com.raltaren.android

import android.content.Context
import android.os.Build
import app.core.RaltaRenApi
import com.braze.Braze
import com.braze.events.SessionStateChangedEvent
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import units.fetchDeviceId
import units.versionName

object AppServices {
    /**
     * Computed once, the first time the object is accessed.
     */
    private val appVersionName = App.sharedApp.versionName ?: "UNKNOWN"
    private val osVersion = Build.VERSION.RELEASE ?: "UNKNOWN"
    private var useCompression = false

    private var deviceId: String = "UNKNOWN"

    fun initialize(context: Context) {
        // deviceId is read when createApi runs, so clients built before the listener fires carry
        // "UNKNOWN".
        App.sharedApp.fetchDeviceId(AppPreferences) { deviceId = it }

        // The null checks keep the first instances across repeated initialize calls. The device-id
        // fetch above still runs on every call.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context)
        }

        if (braze == null) {
            val braze = Braze.getInstance(context)
            braze.subscribeToSessionUpdates { onSessionStateChanged(braze, it) }
            this.braze = braze
        }
    }

    /**
     * Each call builds a new client, capturing the deviceId value current at that moment. 15L and
     * 120L are passed through unchanged.
     */
    fun createApi() = RaltaRenApi(
        appVersionName,
        osVersion,
        deviceId,
        useCompression,
        15L,
        120L
    )

    // true when no build number has been saved yet, or the saved one is 0 or 15
    val isFirstInstall: Boolean
        get() {
            val savedBuildNumber = AppPreferences.getStoredVersionCode(App.sharedApp)
            return savedBuildNumber == null || savedBuildNumber == 0 || savedBuildNumber == 15
        }

    /**
     * Given a stored code of 40, isOlderThan(41) returns true and isOlderThan(40) returns false.
     * With no stored code it returns false.
     */
    fun isOlderThan(buildNumber: Int): Boolean {
        return AppPreferences.getStoredVersionCode(App.sharedApp)?.let { it < buildNumber } ?: false
    }

    val maxCacheAgeDays = 14L

    val minCacheAgeDays = 1L

    val retryDelaySeconds = 2L

    /**
     * Realm schema versions, each the last step of its migration (MpMigration, UserMigration;
     * the package realm has none).
     */
    val mainSchemaVersion = 14L
    val packageSchemaVersion = 0L
    val userSchemaVersion = 2L



    /**
     * Only initialize assigns it, and only while it is still null.
     */
    var braze: Braze? = null
        private set

    var analytics: FirebaseAnalytics? = null
        private set

    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Acts only on SESSION_STARTED. With no stored user, or a user whose onxId is null, return@let
     * leaves the block without calling changeUser.
     */
    private fun onSessionStateChanged(braze: Braze, event: SessionStateChangedEvent) {
        if (event.eventType == SessionStateChangedEvent.ChangeType.SESSION_STARTED) {
            AppPreferences.user?.let {
                val accountId = it.onxId ?: return@let
                braze.changeUser(accountId)
            }
        }
    }
}
