/*
 * Shows the splash screen while one-time install or upgrade work runs, then forwards to
 * MainActivity. The first onResume chooses the path. A first install runs InstallTask; otherwise
 * photo and search migrations run, and then either UpgradeTask runs or the app is marked up to
 * date directly. The tasks run on a single background thread and report back through TaskListener,
 * whose callbacks hop to the UI thread and call startAppFlow. startAppFlow checks Google Play
 * services, requests location permission and launches MainActivity, carrying along any intent
 * data.
 */
package com.raltaren.android.activity

import com.afollestad.materialdialogs.MaterialDialog
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.squareup.picasso.NetworkPolicy
import logging.Logger
import app.auth.AuthorizationStatus
import app.permission.PermissionActivity
import app.photo.PhotoMigration
import app.sync.RemoveSearchMigration
import analytics.AnalyticsEvents
import app.common.PhotoCache
import tasks.TaskListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SplashActivity : PermissionActivity(), TaskListener {
    /**
     * A single worker thread, so an install or upgrade task runs off the UI thread and never
     * concurrently with another task.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards onResume so that install or upgrade starts only once per activity instance, even
     * though onResume runs on every return to the foreground.
     */
    private var upgradeStarted = false

    lateinit var progressBar: ProgressBar

    /**
     * The empty override keeps the back button from leaving the splash while setup runs.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        progressBar = findViewById(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE

        findViewById<ImageView>(R.id.background_image_view).also {
            PhotoCache.picasso
                .load(R.drawable.backdrop)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(it)
        }
        findViewById<ImageView>(R.id.logo_image_view).also {
            PhotoCache.picasso
                .load(R.drawable.logo_full)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(it)
        }
    }

    /**
     * An install or upgrade failure is logged but does not block startup; the app flow continues
     * exactly as on success.
     */
    fun logAndProceed(error: Throwable) {
        Logger.error(error, "Error ")
        startAppFlow()
    }

    override fun onError(error: Throwable) {
        // TaskListener callbacks arrive on the executor thread, so the UI work is posted to the
        // main thread.
        runOnUiThread {
            logAndProceed(error)
        }
    }

    override fun onSuccess() {
        runOnUiThread {
            startAppFlow()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent that arrives while the splash is showing goes straight to MainActivity with
        // its data, skipping any work still pending here.
        launchMainActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        if (!upgradeStarted) {
            upgradeStarted = true
            if (AppServices.isFirstInstall) {
                // Copy the initial data in the background
                Logger.info("Installing app")
                executor.submit(InstallTask(this, this))
            } else {
                PhotoMigration(this).migratePhotoCacheToPerm {
                    RemoveSearchMigration(this).migrate()
                    // Uses the same 177 that BaseTask.markUpToDate stores as the version code.
                    if (AppServices.isOlderThan(177)) {
                        // Upgrade the database in the background
                        Logger.info("Upgrading app")
                        executor.submit(UpgradeTask(this, this))
                    } else {
                        Logger.info("No install or upgrade needed")
                        // No task runs on this path, so the sync scheduling and the version write
                        // happen here before the app flow starts.
                        BaseTask.markUpToDate()
                        startAppFlow()
                    }
                }
            }
        }
    }

    enum class PlayServicesStatus {
        AllGood,
        DialogShown,
        NotSupported
    }

    fun startAppFlow() {
        val playStatus = checkPlayServices(this)
        when (playStatus) {
            PlayServicesStatus.AllGood -> {
                // Check for permission for location tracking
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { granted ->
                    launchMainActivity(null)

                    val locStatus = if (granted) AuthorizationStatus.Authorized
                    else AuthorizationStatus.NotAuthorized
                    AnalyticsEvents.locationAuthorization(locStatus)
                }
            }
            // The Play services error dialog is showing, and its cancel and dismiss listeners
            // finish this activity, so nothing else is done here.
            PlayServicesStatus.DialogShown -> Unit
            PlayServicesStatus.NotSupported -> {
                Logger.debug("Google Play Services not available, can't request location permission")

                // Play services is missing and the user cannot resolve it, so the app cannot
                // continue; dismissing this dialog finishes the activity.
                MaterialDialog.Builder(this)
                    .title("Device Not Supported")
                    .content("Google play services is required to run this app. Please contact your device manufacturer to request support")
                    .positiveColorRes(R.color.gray2)
                    .negativeColorRes(R.color.gray2)
                    .neutralColorRes(R.color.gray2)
                    .neutralText(R.string.dialog_error_dismiss)
                    .onNeutral { _, _ -> finish() }
                    .show()
            }
        }
    }

    fun launchMainActivity(intent: Intent?) {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, delivering the
            // intent to its onNewIntent instead of stacking a new instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Prefers the data of a newly delivered intent and falls back to the intent that
            // started the splash, so a deep link survives the hand-off.
            setData(intent?.data ?: getIntent().data)
        }
        startActivity(mainIntent)
        finish()
    }

    fun checkPlayServices(activity: Activity): PlayServicesStatus {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(activity)
        // SUCCESS gives AllGood. A user-resolvable error for which a dialog is returned gives
        // DialogShown. An unresolvable error, or a null dialog, gives NotSupported.
        if (result != ConnectionResult.SUCCESS) {
            return if (api.isUserResolvableError(result)) {
                api.getErrorDialog(activity, result, PLAY_SERVICES_REQUEST_CODE)?.run {
                    setOnCancelListener { finish() }
                    setOnDismissListener { finish() }
                    show()
                    PlayServicesStatus.DialogShown
                } ?: PlayServicesStatus.NotSupported
            } else PlayServicesStatus.NotSupported
        }
        return PlayServicesStatus.AllGood
    }

    companion object {
        /**
         * Request code passed along with the Play services error dialog.
         */
        private const val PLAY_SERVICES_REQUEST_CODE = 2424
    }
}
