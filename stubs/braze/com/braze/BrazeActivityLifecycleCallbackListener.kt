// Stand-in for the Braze Android SDK written for this project: opens and closes Braze sessions
// as activities start and stop (see Braze.kt).
package com.braze

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class BrazeActivityLifecycleCallbackListener : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        Braze.getInstance(activity).openSession(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Braze.getInstance(activity).closeSession(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
