// Stand-in for the Facebook Android SDK written for this project: Facebook can't be reached here.
// As the real SDK initializes itself with the app, the application context is the running app's.
// Automatic app-event logging follows the manifest's com.facebook.sdk.AutoLogAppEventsEnabled
// meta-data, true when absent, as in the real SDK.
package com.facebook

import android.content.Context
import android.content.pm.PackageManager

object FacebookSdk {
    @JvmStatic
    fun getApplicationContext(): Context =
        (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?)
            ?: throw FacebookException("The SDK has not been initialized")

    @JvmStatic
    fun getAutoLogAppEventsEnabled(): Boolean {
        val context = getApplicationContext()
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getBoolean("com.facebook.sdk.AutoLogAppEventsEnabled", true) ?: true
    }
}
