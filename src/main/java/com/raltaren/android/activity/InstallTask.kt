package com.raltaren.android.activity

import android.content.Context
import com.raltaren.android.AppServices
import files.copyInputToFileName
import logging.Logger
import app.core.RealmProvider
import userdata.UserDataMigration
import tasks.TaskListener

/**
 * Performs an initial install of the app by copying data from assets to persistent storage and
 * migrating the user data.
 */
class InstallTask(context: Context, listener: TaskListener) : BaseTask(context, listener), Runnable {

    @Throws(Exception::class)
    fun install() {
        val filename = RealmProvider.getPackageRealmFileName(AppServices)
        val stream = context.assets.open("RaltaRen_package")
        // Copies package realm file to permanent storage
        copyInputToFileName(context, stream, filename)
        Logger.info("Copied data from assets to $filename")
        // A failed user-data migration is only logged; the install still counts as a success.
        try {
            UserDataMigration.migrate()
        } catch (e: Exception) {
            Logger.error(e, "Error migrating user data")
        }

        // Fixed pause of delaySeconds, 2 s, i.e. 2000 ms.
        Thread.sleep(delaySeconds * 1000)
    }

    /**
     * Performs the initial copy and other operations on
     * a ThreadPoolExecutor worker thread.
     */
    override fun run() {
        // Any failure in the asset copy goes to onError, and SplashActivity continues to the app
        // either way.
        try {
            install()
            // The version is recorded only after the copy succeeded.
            markUpToDate()
            listener.onSuccess()
        } catch (e: Exception) {
            Logger.error(e, "Error performing app install")
            listener.onError(e)
        }
    }
}
