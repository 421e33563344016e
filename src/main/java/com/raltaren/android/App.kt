package com.raltaren.android

import analytics.RemoteConfigManager
import app.common.CacheExpiry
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

class App : s0.b_2() {

    companion object {
        lateinit var sharedApp: App
    }

    private var appScope: CoroutineScope? = null

    fun schedulePackageSync() {
        val jobScheduler = JobScheduler
        jobScheduler.reset()
        jobScheduler.schedule(JobType.PackageSync)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before AppServices is first touched: its initializer reads sharedApp, and the
        // stale-cache branch below reaches it.
        sharedApp = this
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        Realm.init(this)
        if (CacheExpiry.isStale()) {
            // Cleared before compacting, so a failed or throwing compaction is not retried on
            // every launch.
            CacheExpiry.markClean()
            try {
                // A false result or an exception is only logged, and startup continues with the
                // uncompacted file.
                if (!Realm.compactRealm(RealmProvider.createMainConfiguration(AppServices))) {
                    af.a_2.d("compactRealm failed")
                }
            } catch (e: Exception) {
                af.a_2.f(e, "compactRealm failed")
            }

        }

        af.a_2.g(CrashlyticsTree())
        AppServices.initialize(this)

        // init jobs
        try {
            // Job setup failures are logged and never stop startup.
            JobManager.create(this).addJobCreator(JobScheduler())
            schedulePackageSync()
        } catch (e: Exception) {
            af.a_2.f(e, "Error scheduling jobs")
        }



        val appScope = MainScope()
        this.appScope = appScope

        appScope.launch(Dispatchers.Main) {
            RemoteConfigManager.setEnabled(false)
        }

        appScope.launch(Dispatchers.Main) {
            registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())
        }
    }
}
