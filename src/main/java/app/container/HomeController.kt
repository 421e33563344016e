/*
 * Builds the home screen as a single RecyclerView. Its composite adapter stacks a header, area
 * bookmarks, a package list and a footer, and taps in those sections lead to other screens or
 * modal child controllers. On each attach the controller opens a user Realm and decides whether to
 * list installed packages or packages near the device. It then subscribes to Realm results,
 * location updates and login status. onDetach disposes those subscriptions, drops the adapters and
 * closes the Realm. The scroll position and a pending post-login destination are kept across view
 * state saving.
 */
package app.container

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationRequest
import app.adapters.AreaBookmarkAdapter
import app.adapters.HomeFooterAdapter
import app.adapters.HomeFooterListener
import app.adapters.HomeHeaderAdapter
import app.adapters.HomeHeaderListener
import app.adapters.PackageUpdateListener
import app.adapters.PackageActionListener
import app.adapters.PackageListAdapter
import app.api.UserProfile
import app.area.AreaController
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ScreenMetrics
import app.core.AnalyticsScreen
import app.core.RealmProvider
import download.DownloadListener
import download.DownloadPopupController
import download.ManagePackagesController
import logging.Logger
import app.login.LoginListener
import app.login.LoginScreenController
import app.login.ProfileController
import app.login.addLoginListener
import app.login.removeLoginListener
import app.map.LocationUpdate
import app.map.LocationUpdates
import app.map.toAndroidLocation
import app.map.location.NearMeMapController
import app.map3.MapViewHolderAdapter
import app.valdabex.ValdaBexWarningController
import valdabex.PhotoStorageController
import app.route.RouteDetailController
import app.search.SearchController
import app.settings.AboutModalController
import app.settings.FeedbackModalController
import app.settings.SettingsModalController
import app.packages.DownloadState
import app.packages.PackageState
import app.packages.InstallInfo.downloadStateOf
import app.packages.InstallInfo.packageStateOf
import app.sync.PackageSyncManager
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import app.common.disposeIfNotDisposed
import app.whatsnew.WhatsNewController
import analytics.AnalyticsEvents
import analytics.RemoteConfigManager
import browser.ForumController
import browser.LeadingNewsController
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaBookmark
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.UserRoute
import com.raltaren.android.widget.SearchSlideShowView
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
/**
 * Implements the listener interfaces of its own section adapters, so every adapter created in
 * onAttach or setupAdapter gets this controller as its callback target.
 */
class HomeController : BaseController(), HomeHeaderListener,
    HomeFooterListener, AreaBookmarkAdapter.BookmarkListener,
    PackageActionListener, PackageUpdateListener {
    /**
     * Chosen by updateSource and read by reloadPackages. A null value is neither case, so it takes
     * the nearby branch there.
     */
    enum class PackageSource {
        InstalledPackages, NearbyPackages
    }

    /**
     * Rebuilt by setupAdapter at the end of every reloadPackages and nulled in onDetach, which is
     * why every callback touches it through safe calls.
     */
    var adapter: MapViewHolderAdapter? = null
        private set
    var header: HomeHeaderAdapter? = null
        private set
    /**
     * Replaced on each reloadPackages, which disposes the previous subscription first, so only one
     * package stream feeds the adapters at a time.
     */
    private var packagesSubscription: Disposable? = null
    private var loggedInSubscription: Disposable? = null
    /**
     * Set in onCreateView. onDetach, setupAdapter and restoreRecyclerState all assume the view
     * exists before they run.
     */
    lateinit var recyclerView: RecyclerView
    private var locationSubscription: Disposable? = null
    var packageListAdapter: PackageListAdapter? = null
        private set
    private var packageSource: PackageSource? = null
    /**
     * Layout manager state from the saved view bundle. It is held until the first data delivery,
     * because the list is still empty when the view state is restored.
     */
    private var savedRecyclerState: Parcelable? = null
    /**
     * User Realm opened in onAttach and closed in onDetach. The bookmark query in the
     * installed-packages branch reads from it.
     */
    private var realm: Realm? = null
    var bookmarksAdapter: AreaBookmarkAdapter? = null
        private set
    /**
     * Last known device location. When it is set, the nearby branch reuses it instead of waiting
     * for a fresh fix.
     */
    private var location: Location? = null
    /**
     * Limits checkPendingUserItems to the first attach of this controller instance.
     */
    private var firstAttach = true
    override fun createViewModel(): ControllerParams {
        return ControllerParams("Home", false)
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return AnalyticsScreen.Home
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Adapters are recreated on each attach because onDetach releases and nulls them. They
        // must exist before updateSource so that reloadPackages can fill them and setupAdapter can
        // stack them.
        packageListAdapter = PackageListAdapter(this, this)
        bookmarksAdapter = AreaBookmarkAdapter(this)
        // Must be opened before updateSource, since reloadPackages dereferences it with !! in the
        // installed branch.
        realm = RealmProvider.openUserRealm(AppServices)
        updateSource()
        // Every login status emission updates the header on the main thread, then redraws the
        // whole list.
        loggedInSubscription = AppPreferences.observeLoginStatus().observeOn(AndroidSchedulers.mainThread()).subscribe { l ->
            header?.setLoginState(
                if (l.user != null) HomeHeaderAdapter.LoginState.LoggedIn else HomeHeaderAdapter.LoginState.NotLoggedIn
            )
            adapter?.notifyDataSetChanged()
        }
        launch {
            showStartupDialogs()
        }
        if (firstAttach) {
            checkPendingUserItems()
            firstAttach = false
        }

        // Logged in without accepted terms: log out and ask the user to sign in again.
        if (AppPreferences.user != null) {
            // A null or empty agreed-terms version counts as not accepted. Clearing the user logs
            // them out, and the dialog's positive button starts the login flow through
            // onProfileClicked.
            val termsVersion = AppPreferences.termsAgreedVersion
            if (termsVersion == null || termsVersion.isEmpty()) {
                AppPreferences.user = null
                activity?.let { a ->
                    MaterialDialog.Builder(a)
                        .title(R.string.logged_out_accept_terms_head)
                        .content(R.string.logged_out_accept_terms_body)
                        .positiveText(R.string.pending_items_login)
                        .onPositive { _, _ -> onProfileClicked() }
                        .show()
                }
            }
        }
        // The analytics event is sent on the IO dispatcher.
        launch(Dispatchers.IO) {
            AnalyticsEvents.mainActivityStarted()
        }
    }

    override fun onDetach(view: View) {
        // Subscriptions are disposed and adapters dropped before the Realm is closed, so nothing
        // reads the Realm after close() within this call.
        super.onDetach(view)
        packagesSubscription?.disposeIfNotDisposed()
        adapter = null
        recyclerView.adapter = null
        header = null
        // release() is called before the reference is dropped. The list adapter is the only
        // section adapter released explicitly.
        packageListAdapter?.release()
        packageListAdapter = null
        bookmarksAdapter = null
        loggedInSubscription?.disposeIfNotDisposed()
        locationSubscription?.disposeIfNotDisposed()
        realm?.close()
        realm = null
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Kept until restoreRecyclerState applies it after data arrives.
        savedRecyclerState = savedViewState.getParcelable("RECYCLER_VIEW_STATE")
        // The as? cast yields null for a missing key, so no login listener is registered in that
        // case.
        val action = savedViewState.getSerializable("postLoginAction") as? ProfileSection
        if (action != null) {
            // Re-registering the listener means a login that was pending before recreation still
            // navigates when it completes.
            postLoginAction = action
            addLoginListener(postLoginCallback)
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        val lm = recyclerView.layoutManager
        // Uses the same keys that onRestoreViewState reads. postLoginAction is written only while
        // a login is pending, and ProfileSection values go into the bundle as Serializable.
        outState.putParcelable("RECYCLER_VIEW_STATE", lm?.onSaveInstanceState())
        val action = postLoginAction
        if (action != null) {
            outState.putSerializable("postLoginAction", action)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The layout's root view is the RecyclerView itself; the cast throws if it is anything
        // else.
        recyclerView =
            inflater.inflate(R.layout.controller_home, container, false) as RecyclerView
        // The layout manager is attached only when an activity is present.
        activity?.let {
            val lm: RecyclerView.LayoutManager = LinearLayoutManager(it)
            recyclerView.setLayoutManager(lm)
        }
        return recyclerView
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    /**
     * Each call builds a new composite adapter and attaches it. Sections appear in the order they
     * are added: header, bookmarks, package list, footer. Bookmarks and package list are skipped
     * when null.
     */
    fun setupAdapter() {
        val newAdapter = MapViewHolderAdapter()
        val metrics = ScreenMetrics.getDisplayMetrics(this)
        val headerAdapter: HomeHeaderAdapter =
            HomeHeaderAdapter(metrics.heightPixels, this)
                .also {
                    it.setLoginState(
                        if (AppPreferences.user != null) HomeHeaderAdapter.LoginState.LoggedIn else HomeHeaderAdapter.LoginState.NotLoggedIn
                    )
                }
        header = headerAdapter
        header?.let { newAdapter.addAdapter(it) }
        bookmarksAdapter?.let { newAdapter.addAdapter(it) }
        packageListAdapter?.let { newAdapter.addAdapter(it) }
        newAdapter.addAdapter(HomeFooterAdapter(this))
        adapter = newAdapter
        recyclerView.adapter = newAdapter
    }

    fun openForumScreen() {
        push(ForumController.newInstance())
    }

    /**
     * Routes open the route detail screen; every other model type is passed to AreaController as
     * an area id.
     */
    fun openItem(id: Int, type: ModelType) {
        push(
            when (type) {
                ModelType.Route -> RouteDetailController.newInstance(id)
                else -> AreaController.newInstance(id)
            }
        )
    }

    fun openPhotoStorageScreen() {
        push(PhotoStorageController())
    }

    fun openProfileScreen() {
        push(ProfileController())
    }

    override fun onNearMeMapClicked() {
        push(NearMeMapController())
    }

    override fun onAbout() {
        // Modal screens go through routeToChild, while full screens go through push.
        routeToChild(AboutModalController())
    }

    override fun onFeedback() {
        routeToChild(FeedbackModalController())
    }

    override fun onRate() {
        routeToChild(FeedbackModalController())
    }

    override fun onSettings() {
        routeToChild(SettingsModalController())
    }

    override fun onFindMore() {
        push(ManagePackagesController())
    }

    override fun onNewsClicked() {
        push(LeadingNewsController.newInstance())
    }

    override fun onSearchRequested() {
        val searchController = SearchController()
        // Unlike the other screens, search is pushed with explicit horizontal change handlers.
        push(searchController, HorizontalChangeHandler(), HorizontalChangeHandler())
    }

    override fun onForumClicked() {
        // Without a user, this shows the login modal and records FORUMS, so that postLoginCallback
        // opens the forum after sign-in. The listener is registered only on this path.
        if (AppPreferences.user == null) {
            routeToChild(LoginScreenController.newInstance(true))
            postLoginAction = ProfileSection.FORUMS
            addLoginListener(postLoginCallback)
        } else {
            openForumScreen()
        }
    }

    override fun onProfileClicked() {
        // Same flow as onForumClicked, but it records PROFILE and passes false to
        // LoginScreenController.
        if (AppPreferences.user == null) {
            routeToChild(LoginScreenController.newInstance(false))
            postLoginAction = ProfileSection.PROFILE
            addLoginListener(postLoginCallback)
        } else {
            openProfileScreen()
        }
    }

    /**
     * A bookmark tap is handled exactly like a package selection: the id opens AreaController.
     */
    override fun onBookmarkClicked(id: Int) {
        onPackageSelected(id)
    }

    override fun onPackageSelected(id: Int) {
        push(AreaController.newInstance(id))
    }

    /**
     * Called when a package list item is selected.
     *
     * @param id
     */
    override fun onPackageUpdateRequested(id: Int) {
        // Only delegates to the sync manager. Nothing on this screen is changed directly here.
        PackageSyncManager.updatePackage(id)
    }

    /**
     * Called when a photo in the slideshow is selected.
     * A callback that determines what should be done with the [SearchSlideShowView.SlideShowPhoto].
     * Could be run in a dialog if the package isn't installed, or just display the item if it's installed.
     *
     * @param photo A slideShowPhoto containing an area or route that the user tapped on.
     */
    override fun onSlideShowPhotoSelected(photo: SearchSlideShowView.SlideShowPhoto?) {
        // A null photo is ignored.
        if (photo != null) {
            // Looks up the photo's package by packageId in the cached package Realm. A missing
            // package leaves both pkg and state null.
            val pkg = RealmProvider.getCachedPackageRealm(AppServices).where(Package::class.java)
                .equalTo("id", photo.packageId).findFirst()
            val state = pkg?.let { packageStateOf(it) }
            // The popup appears unless the package is Selected and its download has not errored. A
            // missing package (null state) goes to the popup, and so does a Selected package whose
            // download errored. A Selected package without a download error opens directly.
            if (state != PackageState.Selected || pkg?.let { downloadStateOf(it) } == DownloadState.Errored) {
                val downloadPopup = DownloadPopupController.newInstance(
                    photo.packageId, photo.id, photo.type
                )
                // When the popup reports a download, the route or area it names is opened.
                downloadPopup.setListener(object : DownloadListener {
                    override fun onDownload(id: Int, type: ModelType) {
                        openItem(id, type)
                    }
                })
                routeToChild(downloadPopup)
            } else {
                openItem(photo.id, photo.type)
            }
        }
    }

    fun checkPendingUserItems() {
        // Applies only to logged-out users. UserRoute rows are counted on the IO scope, and the
        // dialog is built on the main scope once the count arrives.
        if (AppPreferences.user == null) {
            try {
                AppServices.mainScope.async {
                    val count = AppServices.ioScope.async {
                        countUserRoutesInRealm()
                    }.await()
                    // Any saved route, even just one, triggers the offer to log in.
                    if (count > 0) {
                        activity?.let {
                            MaterialDialog.Builder(it).title(R.string.pending_items_title)
                                .content(R.string.pending_items_message)
                                .positiveText(R.string.pending_items_login)
                                .negativeText(R.string.pending_items_cancel)
                                .onPositive { _, _ -> onProfileClicked() }
                                .show()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.info("Error checking for pending user items")
            }
        }
    }

    fun updateSource() {
        // Counts Selected packages on each call. For example, 0 installed gives NearbyPackages and
        // 3 gives InstalledPackages. The choice changes only when updateSource is called again.
        val installed =
            RealmProvider.getCachedPackageRealm(AppServices).where(Package::class.java)
                .equalTo("rawState", PackageState.Selected.rawValue).count()
        packageSource = if (installed > 0L) PackageSource.InstalledPackages else PackageSource.NearbyPackages
        reloadPackages()
    }
    /**
     * Every call ends with setupAdapter, so the composite adapter is rebuilt before the new
     * subscription has necessarily emitted.
     */
    fun reloadPackages() {
        packagesSubscription?.disposeIfNotDisposed()
        if (packageSource == PackageSource.InstalledPackages) {
            // Lists installed packages sorted by intl, then title, both ascending. The async
            // results pass only once they are valid and loaded, then move to the main thread.
            val packages = RealmProvider.getCachedPackageRealm(AppServices).where(Package::class.java)
                .equalTo("rawState", PackageState.Selected.rawValue)
            val pkgs = packages.sort(arrayOf<String>("intl", "title"), arrayOf<Sort>(Sort.ASCENDING, Sort.ASCENDING)).findAllAsync().asFlowable()
                .filter(InstalledPackagesValidPredicate).filter(InstalledPackagesLoadedPredicate).observeOn(AndroidSchedulers.mainThread())
            // Bookmarks are listed newest first and filtered the same way as the packages.
            val bks =
                realm!!.where(AreaBookmark::class.java).sort("dateAdded", Sort.DESCENDING).findAll()
                    .asFlowable().filter(LoadedBookmarksPredicate).filter(ValidBookmarksPredicate).observeOn(AndroidSchedulers.mainThread())

            // combineLatest emits only after both streams have produced a value. After that it
            // emits on every later change to either stream, pairing the newest value of each.
            val packagesAndBookmarks = Flowable.combineLatest(pkgs, bks, BiFunction { packages: RealmResults<Package>, bookmarks: RealmResults<AreaBookmark> -> Pair(packages, bookmarks) })

            packagesSubscription = packagesAndBookmarks.subscribe {
                val (installedPackages, bookmarks) = it
                // An empty bookmark list puts the package list in Packages state; one or more
                // bookmarks switch it to Bookmarks.
                packageListAdapter?.setState(
                    if (bookmarks.size == 0) PackageListAdapter.PackageListState.Packages else PackageListAdapter.PackageListState.Bookmarks
                )
                packageListAdapter?.setPackages(installedPackages)
                bookmarksAdapter?.setBookmarks(bookmarks)
                restoreRecyclerState()
            }

            // In this branch, location only feeds the header and the stored location; it does not
            // reorder the list.
            locationSubscription?.disposeIfNotDisposed()
            activity?.let {
                val updateObservable = LocationUpdates.requestLocationUpdates(
                    it, expirationSeconds = LocationUpdates.defaultExpiration, priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                )
                locationSubscription = updateObservable.subscribe { update ->
                    setLocation(update.location)
                    header?.setLocation(update.location)
                }
            }
        } else {
            activity?.let { currentActivity ->
                packageListAdapter?.setState(PackageListAdapter.PackageListState.Loading)
                val currentLocation = location
                // A stored location is reused as a one-item stream. Otherwise live updates are
                // converted with LATEST backpressure, so only the newest fix is kept if the
                // consumer lags.
                val locationObservable = if (currentLocation == null) LocationUpdates.requestLocationUpdates(
                    currentActivity,
                    expirationSeconds = LocationUpdates.defaultExpiration,
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                ).toFlowable(BackpressureStrategy.LATEST) else Flowable.just(LocationUpdate(currentLocation))

                // Fetches all packages, not only installed ones, ordered by numRoutes, most first.
                val getPackages = RealmProvider.getCachedPackageRealm(AppServices).where(Package::class.java)
                    .sort("numRoutes", Sort.DESCENDING).findAllAsync().asFlowable().filter { obj: RealmResults<Package> -> obj.isValid }
                    .filter { obj: RealmResults<Package> -> obj.isLoaded }.observeOn(AndroidSchedulers.mainThread())

                packagesSubscription = Flowable.combineLatest(locationObservable, getPackages, BiFunction { l: LocationUpdate, ls: RealmResults<Package> -> Pair(l, ls) })
                    .subscribe({ result ->
                        val (locationUpdate, packages) = result
                        val newLocation = locationUpdate.location
                        var nearbyPackages: List<Package> = packages
                        if (newLocation != null) {
                            // With a fix, packages are re-sorted by distance. sortedBy is stable,
                            // so equal distances keep the numRoutes order. Without a fix, the
                            // numRoutes order stays.
                            nearbyPackages = nearbyPackages.sortedBy { newLocation.distanceTo(it.toAndroidLocation()) }
                        }
                        // At most five packages are shown. For example, 12 packages give 5, 3 give
                        // 3, and none gives the Error state.
                        val maxCount = min(5, nearbyPackages.size)
                        if (maxCount > 0) {
                            packageListAdapter?.setState(PackageListAdapter.PackageListState.NearbyPackages)
                            packageListAdapter?.setPackages(nearbyPackages.slice(0 until maxCount))
                        } else {
                            packageListAdapter?.setState(PackageListAdapter.PackageListState.Error)
                        }
                        adapter?.notifyDataSetChanged()
                        header?.setLocation(newLocation)
                        setLocation(newLocation)
                        // Scroll restoration runs after the packages are set, so the saved
                        // position has rows to land on.
                        restoreRecyclerState()
                    },
                    { throwable: Throwable ->
                        Logger.error(
                            throwable,
                            "Error getting location and packages"
                        )
                        // The stream ends on error, so the list stays in Error until
                        // reloadPackages runs again.
                        packageListAdapter?.setState(PackageListAdapter.PackageListState.Error)

                    })
            }
        }
        setupAdapter()
    }

    /**
     * Opens its own user Realm on the calling IO thread, because Realm instances are
     * thread-confined. use closes it after counting.
     */
    private fun countUserRoutesInRealm(): Int {
        RealmProvider.openUserRealm(AppServices).use { userRealm ->
            val results = userRealm.where(
                UserRoute::class.java
            )
            return results.count().toInt()
        }
    }

    /**
     * Realm can emit result sets that are not yet loaded or no longer valid. These predicates hold
     * back such emissions before they reach the adapters.
     */
    private object LoadedBookmarksPredicate : (RealmResults<AreaBookmark>) -> Boolean {
        override fun invoke(bookmarks: RealmResults<AreaBookmark>): Boolean {
            return bookmarks.isLoaded
        }
    }

    private object ValidBookmarksPredicate : (RealmResults<AreaBookmark>) -> Boolean {
        override fun invoke(bookmarks: RealmResults<AreaBookmark>): Boolean {
            return bookmarks.isValid
        }
    }

    /**
     * Same checks for the installed-package results.
     */
    private object InstalledPackagesValidPredicate : (RealmResults<Package>) -> Boolean {
        override fun invoke(packages: RealmResults<Package>): Boolean {
            return packages.isValid
        }
    }

    private object InstalledPackagesLoadedPredicate : (RealmResults<Package>) -> Boolean {
        override fun invoke(packages: RealmResults<Package>): Boolean {
            return packages.isLoaded
        }
    }

    /**
     * Applies the saved scroll position only once. Clearing it stops later emissions from snapping
     * the list back.
     */
    private fun restoreRecyclerState() {
        val state = savedRecyclerState
        if (state != null) {
            recyclerView.layoutManager?.onRestoreInstanceState(state)
            savedRecyclerState = null
        }
    }

    /**
     * Destination to open after a successful login. It is set by onForumClicked or
     * onProfileClicked, saved in view state, and cleared by postLoginCallback.
     */
    private var postLoginAction: ProfileSection? = null
    /**
     * Registered only while a login is pending. It removes itself and clears postLoginAction on
     * every result, with or without a profile.
     */
    private val postLoginCallback: LoginListener = object : LoginListener {
        override fun onLoginResult(profile: UserProfile?) {
            // Read first: popping the login ends its change, which calls back here with null.
            val action = postLoginAction
            (parentController as? ContainerController)?.popModalIfPresent()
            // A null profile leads to no navigation, but the cleanup below still runs.
            if (profile != null) {
                (parentController as? ContainerController)?.popModalIfPresent()
                when (action) {
                    ProfileSection.FORUMS -> {
                        openForumScreen()
                    }

                    ProfileSection.PROFILE -> {
                        openProfileScreen()
                    }

                    else -> {
                    }
                }
            }
            removeLoginListener(this)
            postLoginAction = null
        }
    }

    /**
     * Shows the latest "What's New" message after an app update only once as
     * tracked by the AppPreferences setting, then will not show again.
     */
    private fun showWhatsNewIfUpdated() {
        // The build number comes from an integer resource. For example, with a stored value of 40
        // and a resource value of 41, the dialog shows and 41 is stored, so it appears once per
        // new value.
        if (activity?.resources != null) {
            val thisBuild =
                activity!!.resources.getInteger(R.integer.whats_new_build_number)
            if (AppPreferences.whatsNewBuildNumber < thisBuild) {
                AppPreferences.whatsNewBuildNumber = thisBuild
                routeToChild(WhatsNewController())
            }
        }
    }

    /**
     * Shows at most one startup modal. The ValdaBex warning appears when remote config enables
     * photo storage management, the one-time flag is set and some Area has a downloadPhotosDate.
     * Otherwise the What's New check runs.
     */
    private fun showStartupDialogs() {
        var didShowOfflineDialog = false
        val showValdaBex =
            RemoteConfigManager.getInstance().isPhotoStorageManagementEnabled()
        if (showValdaBex && AppPreferences.shouldWarnValdaBexBug) {
            // The flag is cleared before the query, so this check runs once even when no area
            // qualifies.
            AppPreferences.shouldWarnValdaBexBug = false
            val area = RealmProvider.openMainRealm(AppServices).use { mainRealm ->
                mainRealm.where(Area::class.java)
                    .isNotNull("downloadPhotosDate").findFirst()
            }
            if (area != null) {
                routeToChild(ValdaBexWarningController())
                didShowOfflineDialog = true
            }
        }
        if (!didShowOfflineDialog) {
            showWhatsNewIfUpdated()
        }
    }
}
