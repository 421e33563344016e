package com.raltaren.android.activity

import android.content.Context
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import logging.Logger
import analytics.AnalyticsEvents
import app.core.RealmProvider
import io.realm.Realm
import tasks.TaskListener

/**
 * Upgrades the app database.
 */
class UpgradeTask(context: Context, listener: TaskListener) : BaseTask(context, listener), Runnable {

    /**
     * Reports the signed-in user to analytics when upgrading
     * from a version older than 163.
     */
    private fun reportUserFromOldVersion() {
        // A missing stored version becomes 999999, so the check below is skipped.
        val prevVersion = AppPreferences.getStoredVersionCode(context) ?: 999999
        // E.g. previous version 150 reports the user; 170 does not.
        if (prevVersion < 163) {
            val user = AppPreferences.user
            user?.also {
                AnalyticsEvents.login("", it.id, it.onxId)
            }
        }
    }

    /**
     * Upgrades the main database if needed.
     */
    @Throws(Exception::class)
    fun migrateDatabase() {
        Thread.sleep(delaySeconds * 1000)

        RealmProvider.openMainRealm(AppServices).close()
        Realm.compactRealm(RealmProvider.createMainConfiguration(AppServices))
    }

    /**
     * Performs the database upgrade on a ThreadPoolExecutor worker
     * thread and reports the result to the listener.
     */
    override fun run() {
        try {
            migrateDatabase()
            // Must run before markUpToDate, which overwrites the stored version this check
            // reads.
            reportUserFromOldVersion()
            markUpToDate()
            // Set once; later upgrades keep the first timestamp.
            if (AppPreferences.installedValdaBexFix == 0L)
                AppPreferences.installedValdaBexFix = System.currentTimeMillis()
            listener.onSuccess()
        } catch (e: Exception) {
            Logger.error(e, "Error performing app upgrade")
            listener.onError(e)
        }
    }
}
