/*
 * Reports a tracked screen, named by its token, to the analytics service and leaves a Crashlytics
 * log line with open Realm counts. First it refreshes the connection-type user property, then sets
 * the current screen only when an activity is given. A null analytics service or null activity is
 * just logged. The Realm counts are logged whether or not analytics ran.
 */
package analytics

import android.app.Activity
import app.auth.TrackedScreen
import app.core.RealmProvider
import logging.Logger
import network.NetworkUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.App
import com.raltaren.android.AppServices
import io.realm.Realm

fun TrackedScreen.reportScreen(activity: Activity?) {
    AppServices.analytics?.run {
        // A failure reading the connection type is logged and skipped, so the screen is still
        // reported.
        try {
            val conn = NetworkUtils.getConnectionType(App.sharedApp).name
            setUserProperty("connection_type", conn)
        } catch (e: Exception) {
            Logger.warn(e, "Error getting connection type")
        }
        if (activity != null) {
            setCurrentScreen(activity, token, null)
            Logger.debug("Reporting screen=$token")
        } else {
            Logger.info("Not reporting screen=$token because activity is null")
        }
    } ?: Logger.info("Not reporting screen=$token because FA is null")

    // Counts open instances of each of the three Realm configurations (main, package and user)
    // across all threads.
    val dataRealmCount = Realm.getGlobalInstanceCount(RealmProvider.createMainConfiguration(AppServices))
    val packageRealmCount = Realm.getGlobalInstanceCount(RealmProvider.createPackageConfiguration(AppServices))
    val userRealmCount = Realm.getGlobalInstanceCount(RealmProvider.createUserConfiguration(AppServices))
    FirebaseCrashlytics.getInstance()
        .log("Screen $token dataRealmCount=$dataRealmCount packageRealmCount=$packageRealmCount userRealmCount=$userRealmCount")
}
