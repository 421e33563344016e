/*
 * Hosts the app's Conductor navigation and keeps app-wide state in step with the activity
 * lifecycle. onCreate attaches a router with an AppContainerController as its root and captures
 * any deep link from the launching intent. onNewIntent replaces that link, and onResume hands it
 * to the controller and clears it. Between onResume and onPause, a subscription to login-status
 * changes drives syncing or clearing of user data. Each resume also records login analytics, warms
 * the realm caches and refreshes the location flags.
 */
package com.raltaren.android.activity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import logging.Logger
import app.api.ActivityLauncher
import app.auth.LoginStatus
import app.container.AppContainerController
import app.common.disposeIfNotDisposed
import app.core.DeepLink
import app.core.RealmProvider
import app.permission.PermissionActivity
import com.bluelinelabs.conductor.Conductor
import app.sync2.SyncManager
import analytics.AnalyticsEvents
import tracking.SyncTracker
import tracking.SyncType
import units.LoginStatusEvent

class MainActivity : PermissionActivity(), ActivityLauncher {
    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Refreshed by checkLocationState on every resume; readable from outside but only set inside
     * this class.
     */
    var hasLocationPermission = false
        private set
    /**
     * Falls back to true when the API level is below P or the LocationManager service is
     * unavailable, so false only means location was reported off.
     */
    var locationEnabled = false
        private set
    /**
     * Created in onResume and disposed in onPause, so login-status changes are handled only while
     * the activity is in the foreground.
     */
    private var loginStatusSubscription: Disposable? = null
    private var savedState: Bundle? = null
    var appController: AppContainerController? = null
        private set
    /**
     * Set from the intent in onCreate and onNewIntent and consumed once in onResume; it is nulled
     * after the hand-off so the same link is not delivered again on a later resume.
     */
    private var pendingDeepLink: DeepLink? = null

    lateinit var router: Router

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so that controllers in the router's backstack receive results for activities
        // they started.
        router.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The router pops its own backstack first; only when it has nothing left to pop does the
        // activity's default back handling run.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        setContentView(R.layout.activity_main)
        findViewById<ViewGroup>(R.id.controller_container)?.let { container ->
            router = Conductor.attachRouter(this, container, savedInstanceState)
            // After a configuration change or restore, attachRouter rebuilds the saved backstack,
            // so a new root is created only on a fresh start. Otherwise the existing root at index
            // 0 is reused, and the as? cast leaves appController null if that root is another
            // type.
            if (!router.hasRootController()) {
                AppContainerController().also { ac ->
                    router.setRoot(RouterTransaction.with(ac))
                    appController = ac
                }
            } else {
                appController = router.backstack[0].controller() as? AppContainerController
            }
        }
        pendingDeepLink = DeepLink.fromIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        val msg = "onNewIntent data=${intent?.data}"
        Logger.info(msg)
        crashlytics.log(msg)
        super.onNewIntent(intent)
        // The parse is wrapped so that a malformed intent is logged and the previously pending
        // link stays in place.
        if (intent == null) return
        try {
            pendingDeepLink = DeepLink.fromIntent(intent)
            Logger.debug("onNewIntent deepLink=$pendingDeepLink")
        } catch (e: java.lang.Exception) {
            Logger.error(e, "Error processing new intent / deep link: ${intent.data}")
        }
    }

    override fun onPause() {
        super.onPause()
        loginStatusSubscription?.disposeIfNotDisposed()
    }

    override fun onResume() {
        super.onResume()
        // Events are delivered on the main thread to UserSyncHandler.
        loginStatusSubscription = AppPreferences.observeLoginStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UserSyncHandler::handleAuthResult)

        val user = AppPreferences.user
        if (user != null) {
            AnalyticsEvents.loggedInStatus(LoginStatus.LoggedIn)
            AnalyticsEvents.setFirebaseUserId(user.id.toString())
            // Errors from this sync are passed to IgnoreErrorsHandler, which discards them.
            SyncManager.syncAll(IgnoreErrorsHandler::handleErrors)
        } else {
            AnalyticsEvents.loggedInStatus(LoginStatus.NotLoggedIn)
            AnalyticsEvents.setFirebaseUserId("")
        }

        initAppState()
        checkLocationState()

        // Android calls onResume after onNewIntent, so a link stored there is delivered here; if
        // appController is null, the link is logged and dropped.
        pendingDeepLink?.let { deepLink ->
            Logger.debug("onResume deeplink found: $deepLink")
            appController?.setPendingDeepLink(deepLink) ?: Logger.debug("onResume appController null when processing deeplink")
            pendingDeepLink = null
        }
    }

    private object UserSyncHandler {
        fun handleAuthResult(status: LoginStatusEvent) {
            // A non-null value triggers a full sync and clears the tracker; otherwise a UserSync
            // is tracked and clearUserItems runs.
            if (status.user != null)
            {
                SyncManager.syncAll(null)
                SyncTracker.clear()
            }
            else {
                SyncTracker.track(SyncType.UserSync)
                SyncManager.clearUserItems()
            }
        }
    }

    private object IgnoreErrorsHandler {
        fun handleErrors(errors: List<Exception>) {
            // ignore
        }
    }

    private fun initAppState() {
        // Pre-populate the realm cache
        RealmProvider.getCachedMainRealm(AppServices)
        RealmProvider.getCachedPackageRealm(AppServices)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        try {
            super.startActivityForResult(intent, requestCode, options)
        }
        catch (e: Exception) {
            Logger.error(e, "Error starting activity with intent $intent")
        }
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        try {
            super.startActivityForResult(intent, requestCode)
        }
        catch (e: Exception) {
            Logger.error(e, "Error starting activity with intent $intent")
        }
    }

    fun checkLocationState() {
        try {
            hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            locationEnabled = when {
                // isLocationEnabled exists only from API 28 (P); on earlier versions location is
                // assumed to be on.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> ContextCompat.getSystemService(this, LocationManager::class.java)?.isLocationEnabled ?: true
                else -> true
            }
        }
        catch (ex: Exception) {
            // On failure both flags keep whatever values they held before this call.
            Logger.error(ex)
        }
    }
}
