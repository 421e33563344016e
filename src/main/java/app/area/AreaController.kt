package app.area

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AccessNotesAdapter
import app.adapters.AreaHeaderAdapter
import app.adapters.BaseRecyclerAdapter
import app.adapters.CommentsAdapter
import app.adapters.DirectionsListener
import app.adapters.MapsHeaderAdapter
import app.adapters.PhotoSectionAdapter
import app.adapters.PhotosListener
import app.adapters.AreaHeaderListener
import app.adapters.RoutesAdapter
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.common.openDrivingDirections
import app.common.toLatLng
import app.controller.BaseController
import app.controller.ControllerParams
import app.controller.ContainerController
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.login.ProfileController
import app.login.addLoginListener
import app.map.location.AreaMapController
import app.photo.ImageTaskQueue
import app.photo.model.Photo
import app.route.RouteDetailController
import app.routefinder.RouteFinderController
import app.routefinder.RouteFinderOptions
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaBookmark
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.isStale
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch
import logging.Logger
import net.daldetra.aputils.utils.AppLinkProcessor
import org.json.JSONArray
import photogallery.ModelPhotoDetailController
import units.ActivityType
import units.BundleBuilder
import java.util.Date

/**
 * Area detail screen. It builds one recycler list from sections (header and stats, directions,
 * access notes, photos, routes, comments) and follows the area through Realm. Sub-areas are
 * reached through the area navigation list ("Areas" button) or the title's navigation modal.
 */
class AreaController(args: Bundle) :
        BaseController(args),
        AreaNavView,
        AreaHeaderListener,
        RoutesAdapter.RouteListener,
        PhotosListener,
        DirectionsListener,
        DismissListener {
    override var title: String = ""
    override var subtitle: String? = null
    private var container: ViewGroup? = null

    override var areaId: Int
        get() = args.getInt(AREA_ID_KEY)
        set(value) {
            args.putInt(AREA_ID_KEY, value)
        }

    /**
     * True when the screen was opened from the area navigation list, which then lies right under
     * it.
     */
    private val fromNav: Boolean
        get() = args.getBoolean(FROM_NAV_KEY)

    private var area: Area? = null
    private var recyclerView: RecyclerView? = null
    private var subscription: Disposable? = null
    private var headerAdapter: AreaHeaderAdapter? = null
    private var routeAdapter: RoutesAdapter? = null
    private var sortOrder = RoutesAdapter.SortOrder.LeftToRight
    private var firstBind = true

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
                title = "Area",
                showBar = true,
                showHome = true,
                customTitleLayout = R.layout.area_nav_titleview
        )
    }

    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.Area

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_area, container, false)
        recyclerView = view.findViewById(R.id.area_recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(container.context)
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        loadArea()

        // The bookmark onboarding is shown over the area screen until it has been dismissed once.
        if (!AppPreferences.shownBookmarkOnboarding && !showsBookmarkOnboarding) {
            routeToChild(BookmarkOnboardingModalController().apply { setListener(this@AreaController) })
        }
    }

    /** One bookmark onboarding at a time: an area attached again while it shows doesn't stack another. */
    private val showsBookmarkOnboarding: Boolean
        get() = (parentController as? ContainerController)?.modalRouter?.backstack.orEmpty()
            .any { it.controller() is BookmarkOnboardingModalController }

    override fun onDetach(view: View) {
        super.onDetach(view)
        subscription?.disposeIfNotDisposed()
        releaseAdapters()
        recyclerView?.adapter = null
    }

    fun loadArea() {
        // The old stream is disposed first, so only one subscription feeds bindArea.
        subscription?.disposeIfNotDisposed()

        subscription = RealmProvider.getCachedMainRealm(AppServices)
                .where(Area::class.java)
                .equalTo("id", areaId)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded }
                .filter { it.isValid }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { Logger.error(it, "Error loading area") }
                .subscribe { results -> results.firstOrNull()?.let { bindArea(it) } }
    }

    /**
     * Builds a new adapter on each bind. Its order is header and stats, directions, access notes,
     * photos, routes, then comments.
     */
    fun bindArea(area: Area) {
        this.area = area
        bindModel(area)

        // The photos of a stale area are requested once per controller.
        if (area.isStale() && firstBind) {
            firstBind = false
            ImageTaskQueue.enqueueDownload(area.id, area.packageRef?.id ?: 0, ModelType.Area)
        }

        // The adapters of the previous bind hold realms and subscriptions.
        releaseAdapters()

        val adapter = BaseRecyclerAdapter()
        headerAdapter = AreaHeaderAdapter(area, this)
        adapter.addAdapter(headerAdapter!!)
        adapter.addAdapter(MapsHeaderAdapter(this))

        if (area.accessNotes.size > 0) {
            adapter.addAdapter(AccessNotesAdapter(area.accessNotes, parentController as? AppLinkProcessor))
        }

        adapter.addAdapter(PhotoSectionAdapter(this, area.images.toMutableList<Photo>(), area.photoCount))

        routeAdapter = createRouteAdapter(area)
        routeAdapter?.let { adapter.addAdapter(it) }

        // Comments are listed by ascending date.
        adapter.addAdapter(CommentsAdapter(area.comments.sort("date"), parentController as? AppLinkProcessor))
        recyclerView?.adapter = adapter
    }

    /**
     * An area with routes of its own lists them with the sort options. Otherwise its classics, a
     * JSON array of route ids, are listed; null when there are none.
     */
    private fun createRouteAdapter(area: Area): RoutesAdapter? {
        val routes = area.routes
        if (routes != null && routes.size > 0) {
            return RoutesAdapter(this, routes, RoutesAdapter.TitleMode.Sort, false, sortOrder, true, true)
        }

        val classics = area.classics?.let { JSONArray(String(it)) } ?: return null
        val classicIds = (0 until classics.length()).map { classics.optInt(it) }
        if (classicIds.isEmpty()) return null

        val classicRoutes = RealmProvider.getCachedMainRealm(AppServices)
                .where(Route::class.java)
                .`in`("id", classicIds.toTypedArray())
                .findAll()
        // A long classics list starts collapsed behind the "show more" row.
        return RoutesAdapter(this, classicRoutes, RoutesAdapter.TitleMode.Classics, true, sortOrder, true, true)
    }

    private fun releaseAdapters() {
        headerAdapter?.release()
        headerAdapter = null
        routeAdapter?.clearSubscriptions()
        routeAdapter = null
    }

    // AreaNavView

    override val viewRoot: ViewGroup?
        get() = container

    override fun attachView(view: ViewGroup) {
        this.container = view
    }

    override fun refreshViews() {
        bindViews()
    }

    override fun onTitleClicked() {
        routeToChild(AreaNavModalController.newInstance(areaId))
    }

    // AreaHeaderListener (header and stats buttons)

    /**
     * The "Areas" button opens the navigation list of this area, or goes back to the list this
     * screen was opened from.
     */
    override fun onAreaNavClick() {
        if (fromNav) {
            router.popCurrentController()
        } else {
            pushCurrentArea()
        }
    }

    override fun onShowMap() {
        push(AreaMapController.newInstance(areaId))
    }

    /**
     * The share button: the link is the climb base URL plus "/v/" plus the area id.
     */
    override fun onShareClick() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, ActivityType.Climb.getBaseUrl() + "/v/" + areaId)
        startActivity(Intent.createChooser(shareIntent, "Please choose share method"))
    }

    /**
     * Stores or removes the bookmark in the user realm; the header follows the change through its
     * own query.
     */
    override fun onBookmarkChanged(bookmarked: Boolean) {
        val id = areaId
        AppServices.ioScope.launch {
            try {
                RealmProvider.openUserRealm(AppServices).use { realm ->
                    realm.executeTransaction {
                        if (bookmarked) {
                            it.copyToRealmOrUpdate(AreaBookmark().apply {
                                areaId = id
                                dateAdded = Date()
                            })
                        } else {
                            it.where(AreaBookmark::class.java).equalTo("areaId", id).findAll().deleteAllFromRealm()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "Error changing bookmark")
            }
        }
    }

    override fun onTodosClick() {
        push(ProfileController.newInstance(UserSyncType.Todos, areaId, title))
    }

    override fun onTicksClick() {
        push(ProfileController.newInstance(UserSyncType.Ticks, areaId, title))
    }

    override fun onRouteFinderClick() {
        push(RouteFinderController.newInstance(areaId))
    }

    // RoutesAdapter.RouteListener

    override fun onRouteClick(routeId: Int, packageId: Int?) {
        push(RouteDetailController.newInstance(routeId))
    }

    override fun onSortOrderChanged(sortOrder: RoutesAdapter.SortOrder) {
        this.sortOrder = sortOrder
        routeAdapter?.setSortOrder(sortOrder)
    }

    /**
     * The route list's filter button opens the route finder on this area.
     */
    override fun onFilterClick() {
        onRouteFinderClick()
    }

    override fun onDeleteClick(routeId: Int) {
    }

    override fun onFilterChanged(filter: RouteFinderOptions) {
    }

    // PhotosListener

    override fun onPhotoSelected(position: Int, photos: List<Photo>) {
        routeToChild(ModelPhotoDetailController.newInstance(areaId, ModelType.Area, position))

        // The pending PhotoRatings action is handled by photoRatingLoginListener.
        syncType = UserSyncType.PhotoRatings
        addLoginListener(photoRatingLoginListener)
        observePop()
    }

    override fun onDownloadRequested() {
        routeToChild(PhotoDownloadModalController.newInstance(areaId, area?.photoCount ?: 0, title))
    }

    // DirectionsListener (directions button)

    override fun onDirectionsClick() {
        area?.let { activity?.openDrivingDirections(it.toLatLng(), it.title) }
    }

    // DismissListener (bookmark onboarding)

    override fun onDismiss() {
        AppPreferences.shownBookmarkOnboarding = true
    }

    companion object FACTORY {
        private const val AREA_ID_KEY = "AREA_ID"
        private const val FROM_NAV_KEY = "FROM_NAV"

        /**
         * @param areaId id of the area to show
         * @param fromNav true when opened from the area navigation list
         */
        fun newInstance(areaId: Int, fromNav: Boolean = false): AreaController {
            val args = BundleBuilder(Bundle())
                    .putInt(AREA_ID_KEY, areaId)
                    .putBoolean(FROM_NAV_KEY, fromNav)
                    .build()
            return AreaController(args)
        }

        /**
         * Above this many photos the download button is greyed and the download popup warns
         * about the size.
         */
        fun photoLimit(): Int = 500
    }
}
