/*
 * Hosts the app's content router, shows or hides a sync bar as package sync starts and stops,
 * starts a delayed OAuth token refresh when its view is created, and routes deep links and in-app
 * links to model detail screens. A deep link is stored in pendingDeepLink and handled once by
 * handlePendingDeepLink: right away through setPendingDeepLink, or after the view is posted.
 * Lookups check the main realm first, then the package realm, and fall back to a download popup
 * whose listener opens the detail screen. Links with the raltaren scheme go through
 * openModelFromLink, and other links go to an external ACTION_VIEW intent.
 */
package app.container

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.OnxAuthenticatorImpl
import app.api.UserProfile
import app.area.AreaController
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ContainerController
import app.core.DeepLink
import app.core.DeepLinkType
import app.core.RealmProvider
import logging.Logger
import app.login.LoginListener
import app.login.LoginScreenController
import app.login.ConnectAccountScreenController
import app.login.addLoginListener
import app.map.location.TrailMapController
import app.packages.DownloadState
import app.packages.PackageState
import app.packages.InstallInfo.downloadStateOf
import app.packages.InstallInfo.packageStateOf
import app.route.RouteDetailController
import app.sync.PackageSyncManager
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.RouterTransaction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import com.raltaren.android.model.Trail
import download.DownloadListener
import download.DownloadPopupController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.daldetra.aputils.utils.AppLinkProcessor

class AppContainerController : ContainerController(), AppLinkProcessor {

    /**
     * Kept from onViewCreated to onDestroyView so the sync stream lives only as long as the view.
     */
    private var syncSubscription: Disposable? = null
    val listeners = mutableSetOf<LoginListener>()
    private val linkRegex = Regex("""raltaren://package/(\d+)/(Area|Route)/(\d+)""")
    /**
     * Holds at most one link; a later setPendingDeepLink call replaces a link that has not been
     * handled yet.
     */
    private var pendingDeepLink: DeepLink? = null

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A restored router already has its backstack, so the home root is set only on first
        // creation.
        if (!contentRouter.hasRootController()) {
            contentRouter.setRoot(RouterTransaction.with(HomeController()))
        }
        if (contentRouter.backstackSize == 1) {
            collapseTopMargin(false)
        }

        // Sets the bar from the current state before the stream emits; distinctUntilChanged then
        // toggles the bar only when the state changes.
        updateSyncBar(PackageSyncManager.isActive)
        syncSubscription = PackageSyncManager.activeFlow()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(::updateSyncBar)

        // Handle any pending deep link once the view has been posted to.
        view.post { handlePendingDeepLink() }
    }

    private fun handlePendingDeepLink() {
        // Returns before clearing the link, so a call made while detached leaves it for the post
        // in onViewCreated.
        if (!isAttached) return
        val deepLink = pendingDeepLink ?: return
        // Cleared before any branch runs, so each link is acted on once even when a branch returns
        // early.
        pendingDeepLink = null

        // Login deep links are special — they short-circuit before any model lookup.
        if (deepLink.type == DeepLinkType.Login) {
            // A signed-in user gets no action; otherwise the login modal is closed after any
            // result, including a null profile.
            if (AppPreferences.user == null) {
                addLoginListener(object : LoginListener {
                    override fun onLoginResult(profile: UserProfile?) {
                        popModalIfPresent()
                    }
                })
                pushController(LoginScreenController.FACTORY.newInstance(false))
            }
            return
        }

        // Prompt a signed-in user without a linked onX account to connect one.
        // No-op if the user is already linked or signed out.
        if (deepLink.type == DeepLinkType.ConnectAccountToOnx) {
            val profile = AppPreferences.user
            if (profile != null && profile.onxId == null) {
                pushController(ConnectAccountScreenController.FACTORY.newInstance())
            }
            return
        }

        // Look in the main realm first — if the model already exists, just drill in.
        val modelType = when (deepLink.type) {
            DeepLinkType.Route -> ModelType.Route
            DeepLinkType.Area -> ModelType.Area
            DeepLinkType.Trail -> ModelType.Trail
            else -> return
        }
        // The realm is closed as use exits, and afterwards only whether a result was found is
        // used.
        val existing = RealmProvider.openMainRealm(AppServices).use { realm ->
            when (modelType) {
                ModelType.Route -> realm.where(Route::class.java).equalTo("id", deepLink.id).findFirst()
                ModelType.Area -> realm.where(Area::class.java).equalTo("id", deepLink.id).findFirst()
                ModelType.Trail -> realm.where(Trail::class.java).equalTo("id", deepLink.id).findFirst()
                else -> null
            }
        }
        if (existing != null) {
            openModelDetail(deepLink.id, modelType)
            return
        }

        // Model isn't in the main realm — figure out which package holds it.
        val packageId = deepLink.packageId
        // With no package id there is nothing to download, so the user gets a dialog and no screen
        // is opened.
        if (packageId == null) {
            val currentActivity = activity ?: return
            MaterialDialog.Builder(currentActivity)
                .title(R.string.deep_link_not_found_title)
                .content(R.string.deep_link_no_package_msg)
                .negativeColorRes(R.color.gray2)
                .negativeText(R.string.dialog_error_dismiss)
                .show()
            return
        }

        RealmProvider.openPackageRealm(AppServices).use { pkgRealm ->
            val pkg = pkgRealm.where(Package::class.java).equalTo("id", packageId).findFirst()
            if (pkg == null) return  // package not found — silently skip

            // A package counts as installed only when it is selected and its download has not
            // errored; a selected package with an errored download gets the download popup again.
            val installed = packageStateOf(pkg) == PackageState.Selected &&
                downloadStateOf(pkg) != DownloadState.Errored
            if (installed) {
                // Package is installed but the model wasn't found — just tell the user.
                val currentActivity = activity
                if (currentActivity != null) {
                    MaterialDialog.Builder(currentActivity)
                        .title(R.string.deep_link_not_found_title)
                        .content(R.string.deep_link_not_found_msg)
                        .negativeColorRes(R.color.gray2)
                        .negativeText(R.string.dialog_error_dismiss)
                        .show()
                }
                val msg = "Deep link model not found: $deepLink"
                Logger.info(msg)
                FirebaseCrashlytics.getInstance().log(msg)
            } else {
                // Show the download popup; once downloaded, drill into the model.
                val controller = DownloadPopupController.newInstance(pkg.id, deepLink.id, modelType)
                controller.setListener(object : DownloadListener {
                    override fun onDownload(modelId: Int, modelType: ModelType) {
                        openModelDetail(modelId, modelType)
                    }
                })
                pushController(controller)
            }
        }
    }

    private fun startOAuthRefresh() {
        // Refresh the OAuth tokens after a short delay.
        launch(Dispatchers.IO) {
            // Waits 2000 ms before reading the activity, so a controller detached in that time
            // skips the refresh.
            delay(2000)
            val currentActivity = activity ?: return@launch
            try {
                val urlScheme = currentActivity.getString(R.string.app_url_scheme)
                val authenticator = OnxAuthenticatorImpl(currentActivity, this@AppContainerController, urlScheme)
                // The authenticator is shut down in the callback whatever the refresh result.
                authenticator.performTokenRefresh { _ ->
                    authenticator.shutdown()
                }
            } catch (e: Exception) {
                Logger.error(e, "Error refreshing oauth tokens")
            }
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Stops updateSyncBar from running against a view that has been destroyed.
        syncSubscription?.disposeIfNotDisposed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Starts a refresh each time the view is created, before the layout is inflated.
        startOAuthRefresh()
        return super.onCreateView(inflater, container)
    }

    fun updateSyncBar(isActive: Boolean) {
        if (isActive) {
            showSyncBar()
        } else {
            hideSyncBar()
        }
    }

    /**
     * Stores the deep link and attempts to navigate to it.
     */
    fun setPendingDeepLink(newDeepLink: DeepLink) {
        pendingDeepLink = newDeepLink
        // If the controller is not attached yet, the post in onViewCreated retries the stored
        // link.
        handlePendingDeepLink()
    }

    fun openModelFromLink(packageId: Int, modelType: ModelType, modelId: Int) {
        // Reads the cached package realm and leaves it open, unlike handlePendingDeepLink, which
        // opens and closes its own.
        val pkg = RealmProvider.getCachedPackageRealm(AppServices)
            .where(Package::class.java)
            .equalTo("id", packageId)
            .findFirst()

        // Uses the same installed test as handlePendingDeepLink: selected and not errored.
        if (pkg != null && packageStateOf(pkg) == PackageState.Selected &&
            downloadStateOf(pkg) != DownloadState.Errored) {
            openModelDetail(modelId, modelType)
        } else {
            // Defer showing the download popup briefly.
            view?.postDelayed({
                val controller = DownloadPopupController.newInstance(packageId, modelId, modelType)
                controller.setListener(object : DownloadListener {
                    override fun onDownload(modelId: Int, modelType: ModelType) {
                        openModelDetail(modelId, modelType)
                    }
                })
                pushController(controller)
            }, 250)
        }
    }

    // raltaren:// package links open the model in-app; other links are opened externally.
    override fun processLink(link: String) {
        if (link.startsWith("raltaren://")) {
            try {
                val match = linkRegex.matchEntire(link)
                val packageId = match?.groups?.get(1)?.value?.toInt()
                // An unmatched link makes the !! throw, which is caught here and gives a null
                // type.
                val modelType = try { ModelType.valueOf(match?.groups?.get(2)?.value!!) } catch (e: Exception) { null }
                val modelId = match?.groups?.get(3)?.value?.toInt()
                // All three parts must parse; raltaren links that do not fit the pattern are
                // ignored without logging.
                if (packageId != null && modelType != null && modelId != null) {
                    openModelFromLink(packageId, modelType, modelId)
                }
            } catch (e: Exception) {
                Logger.error(e, "Error processing link $link")
            }
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(link)
                // With no activity nothing opens; a failure to start the activity is logged below.
                activity?.startActivity(intent)
            } catch (e: Exception) {
                Logger.error(e, "Error parsing link $link")
            }
        }
    }

    fun openModelDetail(modelId: Int, modelType: ModelType) {
        // Only Route, Area and Trail map to screens, and any other type opens nothing.
        val controller = when(modelType) {
            ModelType.Route -> RouteDetailController.newInstance(modelId)
            ModelType.Area -> AreaController.FACTORY.newInstance(modelId)
            ModelType.Trail -> TrailMapController.Factory.create(modelId)
            else -> null
        }
        // The detail screen is pushed by the top controller of the content backstack, which is
        // cast to BaseController.
        if (controller != null) {
            (contentRouter.backstack.lastOrNull()?.controller() as BaseController).push(controller)
        }
    }
}
