// Stand-in for play-services-base's GoogleApiAvailability written for this project: the stand-in
// map and location need no Play services app, so they always count as available (SUCCESS).
// ConnectionResult comes from the real play-services-basement.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

open class GoogleApiAvailability {
    open fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    open fun isUserResolvableError(errorCode: Int): Boolean = when (errorCode) {
        ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
        ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID -> true
        else -> false
    }

    open fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        if (!isUserResolvableError(errorCode)) null
        else AlertDialog.Builder(activity).setMessage("Google Play services error $errorCode").create()

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
