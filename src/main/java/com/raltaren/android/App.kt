/*
 * Starts the process-wide setup for the app, and the order of the steps matters. It publishes this
 * instance as sharedApp and turns on crash collection. It initializes Realm and, when
 * RealmCompaction reports a compaction is due, compacts the main realm file. It then plants the
 * Crashlytics logging tree, initializes AppServices, registers the job creator and schedules a
 * package sync. Last, it queues main-thread coroutines that load remote config and register the
 * Braze activity lifecycle listener.
 */
package com.raltaren.android

import androidx.multidex.MultiDexApplication
import timber.log.Timber

import analytics.RemoteConfigManager
import app.common.RealmCompaction
import app.core.CrashlyticsTree
import app.core.RealmProvider
import com.braze.BrazeActivityLifecycleCallbackListener
import com.evernote.android.job.JobManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import jobs.JobScheduler
import jobs.JobType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class App : MultiDexApplication() {

    companion object {
        /**
         * Assigned in onCreate. Reading it any earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sharedApp: App
    }

    private var appScope: CoroutineScope? = null

    fun schedulePackageSync() {
        JobScheduler.reset()
        JobScheduler.schedule(JobType.PackageSync)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before AppServices is first touched: its initializer reads sharedApp, and the
        // compaction branch below reaches it.
        sharedApp = this
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        Realm.init(this)
        // markClean is called before the try block, so it runs whether the compaction then
        // succeeds, returns false or throws.
        if (RealmCompaction.isDue()) {
            RealmCompaction.markClean()
            try {
                if (!Realm.compactRealm(RealmProvider.createMainConfiguration(AppServices))) {
                    Timber.e("compactRealm failed")
                }
            } catch (e: Exception) {
                Timber.e(e, "compactRealm failed")
            }

        }

        Timber.plant(CrashlyticsTree())
        AppServices.initialize(this)

        // init jobs
        try {
            // The job creator must be added before schedulePackageSync runs. The surrounding try
            // keeps a failure in job setup from aborting the rest of onCreate.
            JobManager.create(this).addJobCreator(JobScheduler())
            schedulePackageSync()
        } catch (e: Exception) {
            Timber.e(e, "Error scheduling jobs")
        }



        // Both launches are dispatched to the main thread, so their blocks run after onCreate has
        // returned, not inline.
        val appScope = MainScope()
        this.appScope = appScope

        appScope.launch(Dispatchers.Main) {
            RemoteConfigManager.getInstance(false)
        }

        appScope.launch(Dispatchers.Main) {
            registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())
        }
    }
}
