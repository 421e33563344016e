/*
 * Shows one route's detail screen as a RecyclerView built from stacked section adapters. The
 * screen is fed by two Realm flowables: the route from the main realm and the user's own record
 * for it from the user realm. onAttach starts loadRoute. Each route emission runs bindRoute, which
 * rebuilds every section and then calls loadUserRoute, whose results go to bindUserRoute. Taps in
 * the sections come back through the listener overrides. Those needing a signed-in user go through
 * performAction, which stores the pending action in syncType across a login. Expanded text titles
 * and the scroll position are captured in saveViewState and releaseViews, restored in
 * restoreViewState, and reapplied once by the next bindRoute.
 */
package app.route

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AccessNotesAdapter
import app.adapters.CommentListAdapter
import app.adapters.FeedbackFooterAdapter
import app.adapters.FooterClickListener
import app.adapters.PhotoSectionAdapter
import app.adapters.PhotosListener
import app.adapters.RouteAdapter
import app.adapters.RouteClickListener
import app.adapters.RouteTitleAdapter
import app.adapters.TextSectionAdapter
import app.adapters.TextSectionWrapper
import app.adapters.AddLocationAdapter
import app.adapters.ViewTicksListener
import app.api.UserProfile
import app.area.AreaController
import app.area.AreaNavModalController
import app.area.AreaNavView
import app.common.disposeIfNotDisposed
import app.container.AppContainerController
import app.adapters.BaseRecyclerAdapter
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ScrollToolbarHost
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.login.LoginListener
import app.login.LoginScreenController
import app.login.addLoginListener
import app.login.removeLoginListener
import app.map.location.AddLocationScreen
import app.photo.ImageTaskQueue
import photogallery.ModelPhotoDetailController
import app.settings.FeedbackModalController
import app.sync2.UserDataWriter
import app.auth.TrackedScreen
import logging.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.MpUser
import com.raltaren.android.model.ParentModel
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.UserSyncType
import com.raltaren.android.model.isStale
import com.raltaren.android.model.joinRatings
import io.realm.Realm
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.daldetra.aputils.utils.AppLinkProcessor
import units.ActivityType
import units.BundleBuilder
import app.photo.model.Photo
import app.common.TextSection
import app.common.toTextSections
import io.reactivex.disposables.Disposable
import app.controller.BaseController

/**
 * Acts as the listener for most of the adapters it builds and for the nearby-routes picker. Clicks
 * in those sections come back here and end in routeToChild, push, a share intent or performAction.
 */
class RouteDetailController(args: Bundle) :
        BaseController(args),
        AreaNavView,
        PhotosListener,
        ScrollToolbarHost,
        RouteClickListener,
        RouteSelectListener,
        FooterClickListener,
        RouteAdapter.RouteActionListener,
        AddLocationAdapter.AddLocationListener,
        ViewTicksListener {
    override var title: String = ""
    override var subtitle: String? = null
    private var container: ViewGroup? = null

    /**
     * Backed by parentAreaId, which bindRoute sets from the route's area; it reads 0 before the
     * first bind or when the route has no area.
     */
    override var areaId: Int
        get() = parentAreaId
        set(value) {
            parentAreaId = value
        }

    /**
     * Forwards to the AreaNavView implementation; bindRoute calls this with every emitted route.
     */
    override fun bindModel(model: ParentModel){
        super<AreaNavView>.bindModel(model)
    }

    override fun refreshViews() {
        bindViews()
    }

    private var parentAreaId: Int = 0
    private var topBar: View? = null
    private var realm: Realm? = null
    private var routeSubscription: Disposable? = null
    private var userRouteSubscription: Disposable? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Composite of all section adapters; it is replaced on each bindRoute and dropped in
     * releaseViews.
     */
    private var adapter: BaseRecyclerAdapter? = null
    private var routeHeaderItem: RouteTitleAdapter? = null
    private var summaryTextSection: TextSectionAdapter? = null
    private var addLocationSection: TextSectionAdapter? = null
    private var photoSection: PhotoSectionAdapter? = null
    private var userRouteSection: RouteAdapter? = null
    /**
     * Layout manager state held while the view is gone; bindRoute applies it once and then nulls
     * it, so later emissions do not move the list.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * Titles of expanded text sections, filled by restoreViewState and consumed by the next
     * bindRoute.
     */
    private var expandedTextTitles = mutableSetOf<String>()

    /**
     * Limits the stale-route image download to the first stale bind of this instance; releaseViews
     * does not reset it.
     */
    private var firstBind = true


    /**
     * The recycler and its layout manager are set up only when an activity is present. Without
     * one, recyclerView stays null, and later binds build adapters that are never shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_route, container, false)
        topBar = view.findViewById(R.id.top_bar)
        // toolbarView reads back topBar, so this needs the assignment on the line above.
        ViewCompat.setElevation(toolbarView as View, container.context.resources.getDimension(R.dimen.unit))
        toolbarView?.setOnClickListener { openNavigation(it) }
        if (activity != null) {
            recyclerView = view.findViewById(R.id.route_recycler_view) as RecyclerView?
            recyclerView?.layoutManager = LinearLayoutManager(activity)

            // Scroll-driven toolbar hiding and the first-layout listener are used only in
            // NormalView.
            if (viewMode == ViewMode.NormalView) {
                (recyclerView as? ObservableRecyclerView)?.setScrollViewCallbacks(this)
                toolbarView
                        ?.viewTreeObserver
                        ?.addOnGlobalLayoutListener(layoutListener)
            }
        }

        return view!!
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The route emission is delivered through observeOn on the main thread, so bindRoute, and
        // with it loadUserRoute reading realm, runs after this method has opened the user realm
        // below.
        loadRoute()
        realm = RealmProvider.openUserRealm(AppServices)
        // The route navigation bar is only shown in the normal view
        if (viewMode != ViewMode.NormalView) {
            toolbarView?.visibility = View.GONE
        }
    }

    /**
     * One-shot listener: it shows the toolbar once the first layout has given it a size, then
     * unregisters itself so later layouts do not force it visible again.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            showToolbar(false)
            toolbarView
                    ?.viewTreeObserver
                    ?.removeOnGlobalLayoutListener(this)
        }

    }

    /**
     * Opens the photo detail for this route at the given position; nothing is pushed unless the
     * parent is an AppContainerController.
     */
    override fun onPhotoSelected(position: Int, photos: List<Photo>) {
        val controller = ModelPhotoDetailController.newInstance(routeId, ModelType.Route, position)
        (parentController as? AppContainerController)?.pushController(controller)

        // The pending PhotoRatings action is handled by photoRatingLoginListener, which restoreViewState
        // registers again after recreation.
        syncType = UserSyncType.PhotoRatings
        addLoginListener(photoRatingLoginListener)
        observePop()

    }

    override fun onRate() {
        performAction(UserSyncType.RouteRatings)
    }

    override fun onViewTicks() {
        routeToChild(RouteTicksHostController.newInstance(routeId))
    }

    override fun releaseViews(view: View) {
        super.releaseViews(view)

        // Captured before the adapter is detached, while the layout manager still knows the scroll
        // position.
        recyclerViewState = recyclerView?.layoutManager?.onSaveInstanceState()
        // This state is the one restored: the list's own, saved with the view once the adapter is
        // gone, would put it back at the top.
        recyclerView?.isSaveEnabled = false
        recyclerView?.adapter = null
        adapter = null
        // Section references are dropped so saveViewState and bindUserRoute do not reach adapters
        // of a destroyed view.
        routeHeaderItem = null
        summaryTextSection = null
        addLocationSection = null
        photoSection = null
        userRouteSection = null

        // Stops bindRoute from running while there are no views; loadRoute subscribes again on the
        // next attach.
        routeSubscription?.disposeIfNotDisposed()

        // The user-route flowable is disposed before its realm is closed. If either step throws,
        // the error is only logged and realm may stay set.
        try {
            userRouteSubscription?.disposeIfNotDisposed()
            realm?.close()
            realm = null
        } catch (e: Exception) {
            Logger.debug("Error unsubscribing from user sub")
        }


        expandedTextTitles.clear()
    }

    /**
     * The link is the climb base URL plus "/v/" plus the id; for routeId 42 it ends in "/v/42".
     */
    override fun onShare() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, ActivityType.Climb.getBaseUrl() + "/v/" + routeId)
        startActivity(Intent.createChooser(shareIntent, "Please choose share method"))
    }

    fun onAreaClicked(areaId: Int) {
        push(AreaController.newInstance(areaId))
    }

    override fun onRouteImageClick(photoId: Int) {
        // indexOfFirst gives -1 when the id is not in the list, and coerceAtLeast turns that into
        // 0. With no photo section, the index is 0 and the list is empty.
        val photoIndex = photoSection?.photos?.indexOfFirst { it.id == photoId }?.coerceAtLeast(0) ?: 0
        onPhotoSelected(photoIndex, photoSection?.photos ?: listOf())
    }

    /**
     * Runs on every route emission and rebuilds the whole list in a fixed order: title, access
     * notes if any, summary, user route, photos, the other text sections with the add-location
     * row, comments, and the feedback footer. It then fills the neighbor labels and reloads the
     * user route.
     */
    fun bindRoute(route: Route) {
        (parentController as? RouteView)?.showRoute(route)
        parentAreaId = route.area?.id ?: 0
        bindModel(route)

        if(route.isStale()){
            if(firstBind){
                firstBind = false
                // A route without a package is enqueued with package id 0.
                ImageTaskQueue.enqueueDownload(route.id, route.packageRef?.id ?: 0, ModelType.Route)
            }
        }

        // This local shadows the field until it is stored at the end of the build.
        val adapter: BaseRecyclerAdapter = BaseRecyclerAdapter()

        routeHeaderItem = RouteTitleAdapter(route, this)
        adapter.addAdapter(routeHeaderItem!!)

        if (route.accessNotes.size > 0) {
            adapter.addAdapter(AccessNotesAdapter(route.accessNotes, parentController as? AppLinkProcessor))
        }

        // Every section starts with its title shown; the summary alone is switched off below.
        val textSections = route.toTextSections()
                ?.mapIndexed { index, it -> TextSectionWrapper(it, true) }
                ?.toMutableList()

        // Pop the summary off section
        textSections?.firstOrNull()?.let {
            it.showTitle = false
            // The body is HTML. For example, a fa of "X" appends "<br/><br/> <b>First Ascent:</b>
            // X", and an author appends a "Submitted By" line after it.
            var body = it.textSection.body

            if(route.fa.length > 0){
                body += "<br/><br/> <b>First Ascent:</b> ${route.fa}"
            }

            val postedBy: MpUser? = route.author
            if(postedBy != null){
                body += "<br/> <b>Submitted By:</b> ${postedBy.name}"
            }


            // The false passed here is the summary's own title flag, replacing the wrapper that
            // was just edited.
            val summarySection = TextSectionWrapper(TextSection(it.textSection.title, body), false)
            summaryTextSection = TextSectionAdapter(listOf(summarySection), parentController as? AppLinkProcessor)
            summaryTextSection?.expandedKeys?.addAll(expandedTextTitles)
            adapter.addAdapter(summaryTextSection!!)
            // The summary is removed from the list so the add-location section does not repeat it;
            // the list is non-null here because firstOrNull found an element.
            textSections.removeAt(0)
        }

        userRouteSection = RouteAdapter(this)
        adapter.addAdapter(userRouteSection!!)

        // imageCount is passed separately from the loaded images, so it can differ from the list
        // size.
        photoSection = PhotoSectionAdapter(this, route.images.toMutableList<Photo>(), route.imageCount, false)
        adapter.addAdapter(photoSection!!)


        // The other text sections end with the add-location row, which shows with no sections too.
        if (textSections != null) {
            // Stored in a TextSectionAdapter field, so saveViewState can read its expandedKeys in
            // the same way as the summary's.
            addLocationSection = AddLocationAdapter(routeId, this, ModelType.Route, textSections, parentController as? AppLinkProcessor)
            addLocationSection?.expandedKeys?.addAll(this.expandedTextTitles)
            // The set is cleared only here. Later rebinds therefore rely on no saved titles.
            expandedTextTitles.clear()
            adapter.addAdapter(addLocationSection!!)
        }


        // Realm sorts ascending by default, so the oldest comment comes first.
        val comments = route.comments.sort("date")
        adapter.addAdapter(CommentListAdapter(this, comments, parentController as? AppLinkProcessor))
        // The adapter is attached before the saved scroll state is applied, because the restore
        // needs the items to be present.
        recyclerView?.adapter = adapter

        this.adapter = adapter
        recyclerViewState?.let {
            recyclerView?.layoutManager?.onRestoreInstanceState(it)
            recyclerViewState = null
        }

        // Neighbors come from the area's routes sorted by positionInArea. With three routes, index
        // 0 fills only the right labels, index 2 only the left, and index 1 both. An id not found
        // gives -1 and fills neither.
        if (viewMode == ViewMode.NormalView) {
            val area = route.area
            val routes = area?.routes?.sort("positionInArea")
            if (routes != null) {
                val index = routes.indexOfFirst { it.id == routeId }
                if (index >= 0 && index < routes.size - 1) {
                    val nextRoute = routes[index + 1]
                    (toolbarView?.findViewById(R.id.right_route_text_view) as TextView?)?.text = nextRoute?.title
                    (toolbarView?.findViewById(R.id.right_route_grade_text_view) as TextView?)?.text = nextRoute?.joinRatings()
                }
                if (index > 0) {
                    val previousRoute = routes[index - 1]
                    (toolbarView?.findViewById(R.id.left_route_text_view) as TextView?)?.text = previousRoute?.title
                    (toolbarView?.findViewById(R.id.left_route_grade_text_view) as TextView?)?.text = previousRoute?.joinRatings()
                }
            }
        }

        // Added after the adapter is attached, but still as the last section.
        adapter.addAdapter(FeedbackFooterAdapter(this))
        try {
            // Called after every route bind, so the user record is re-queried for the current
            // route id; failures are logged and the route view stays.
            loadUserRoute(route.id)
        } catch (e:Exception){
            Logger.error(e, "Error loading user route")
        }

    }

    override fun onTitleClicked() {
        routeToChild(AreaNavModalController.newInstance(areaId))
    }

    override fun onAddLocation() {
        performAction(UserSyncType.UserLocations)
    }

    override val contentView: View?
        get() = recyclerView
    override var toolbarView: View?
        get() = topBar
        set(value) {
            topBar = value
        }

    /**
     * Registers this as the picker's listener, so a choice comes back through onRouteSelected and
     * then updateRouteId.
     */
    fun openNavigation(view: View){
        val nav = NearbyRoutesHostController.create(areaId, routeId)
        nav.listener = this
        routeToChild(nav)
    }

    /**
     * A null record is passed through, so the header rating and the user section show no user
     * data.
     */
    fun bindUserRoute(userRoute: UserRoute?) {
        (routeHeaderItem)?.updateUserRating(userRoute)
        userRouteSection?.setRoute(userRoute)
    }

    /**
     * Any earlier subscription is disposed so only one route feeds bindRoute. routeId is read from
     * args, so updateRouteId must write args before calling this.
     */
    fun loadRoute() {
        this.routeSubscription?.disposeIfNotDisposed()

        // This emits only while the route is loaded and valid, so a deleted route is never
        // bound.
        routeSubscription = RealmProvider.getCachedMainRealm(AppServices)
                .where(Route::class.java)
                ?.equalTo("id", routeId)
                ?.findFirst()
                ?.asFlowable<Route>()
                ?.filter { it.isLoaded }
                ?.filter { it.isValid }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnError { Logger.error(it, "Error loading route") }
                ?.subscribe { it ->
                    it?.let { bindRoute(it) }
                }
    }

    /**
     * Queries the user realm opened in onAttach; if it is null, no subscription is made and
     * nothing is bound.
     */
    fun loadUserRoute(routeId: Int) {
        this.userRouteSubscription?.disposeIfNotDisposed()

        userRouteSubscription = realm
                ?.where(UserRoute::class.java)
                ?.equalTo("id", routeId)
                ?.findAll()
                ?.asFlowable()
                ?.filter { it.isLoaded }
                ?.filter { it.isValid }
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                        { userRoutes ->
                            try {
                                // An empty result binds null, which clears the user data.
                                val userRoute = userRoutes.firstOrNull()
                                bindUserRoute(userRoute)
                            } catch (e:Exception){
                                Logger.error(e, "Error loading user route");
                            };
                        },
                        {
                            Logger.error(it, "Error loading user route");
                        }
                )
    }

    override fun onDownloadRequested() {

    }

    override fun showToolbar(animate: Boolean) {
        super<ScrollToolbarHost>.showToolbar(animate)
    }

    override fun hideToolbar(animate: Boolean) {
        super<ScrollToolbarHost>.hideToolbar(animate)
    }

    override val viewRoot: ViewGroup?
        get() = container

    override fun attachView(view: ViewGroup) {
        this.container = view
    }

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
                title ="Route",
                showBar = true,
                showHome = true,
                customTitleLayout = R.layout.area_nav_titleview
        )
    }

    override fun onTodoToggle() {
        performAction(UserSyncType.Todos)
    }

    override fun onTickAction() {
        performAction(UserSyncType.Ticks)
    }

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.Route

    /**
     * With no stored user, the action is kept in syncType, loginCallback is registered, and the
     * login screen is shown; otherwise the action runs at once.
     */
    fun performAction(action: UserSyncType){
        if(AppPreferences.user == null) {
            val controller = LoginScreenController.newInstance(false)
            syncType = action
            addLoginListener(loginCallback)
            routeToChild(controller)
        } else {
            dispatchAction(action)
        }
    }

    fun dispatchAction(action: UserSyncType){
        when(action){
            UserSyncType.Todos -> AppServices.ioScope.launch {
                AppServices.mainScope.async {
                    UserDataWriter.toggleTodo(routeId)
                }.await()?.let { Logger.error(it, "Error toggling todo") }
            }
            UserSyncType.Ticks -> {
                val controller = AddEditTickHostController.newInstance(routeId, null)
                routeToChild(controller)
            }
            UserSyncType.RouteRatings -> {
                routeToChild(RateRouteScreen.newInstance(routeId = routeId))
            }
            UserSyncType.UserLocations -> {
                routeToChild(AddLocationScreen.newInstance(routeId, title ?: "", ModelType.Route))
            }
            else -> {
            }
        }
    }

    /**
     * The listener is unregistered and syncType is cleared on every result, so a cancelled login
     * (null user) drops the pending action.
     */
    private val loginCallback = object :LoginListener{
        override fun onLoginResult(user: UserProfile?) {
            (parentController as? ContainerController)?.popModalIfPresent()
            user?.let {
                (parentController as? ContainerController)?.popModalIfPresent()
                syncType?.let {
                    dispatchAction(it)
                }
            }

            removeLoginListener(this)
            syncType = null
        }
    }


    /**
     * Merges the expanded titles of both text sections. The scroll state written is the field
     * filled by releaseViews, which may be null while the view is still live.
     */
    override fun saveViewState(view: View, outState: Bundle) {
        super.saveViewState(view, outState)
        val expandedTextTitles = mutableSetOf<String>()
        summaryTextSection?.let { expandedTextTitles.addAll(it.expandedKeys) }
        addLocationSection?.let { expandedTextTitles.addAll(it.expandedKeys) }
        outState.putStringArray(EXPANDED_TEXT_TITLES_KEY, expandedTextTitles.toTypedArray())
        outState.putParcelable(RECYCLER_VIEW_STATE_KEY, recyclerViewState)
        // Keeping the pending action lets a login that is still in progress complete it after
        // recreation.
        syncType?.let { outState.putSerializable("postLoginAction", it) }
    }

    override fun restoreViewState(view: View, savedViewState: Bundle) {
        super.restoreViewState(view, savedViewState)
        val titles = savedViewState.getStringArray(EXPANDED_TEXT_TITLES_KEY)
        if (titles != null && titles.isNotEmpty()) {
            expandedTextTitles.addAll(titles)
        }
        recyclerViewState = savedViewState.getParcelable(RECYCLER_VIEW_STATE_KEY)
        (savedViewState.getSerializable("postLoginAction") as? UserSyncType)?.let {
            syncType = it
            when (it) {
                UserSyncType.PhotoRatings -> addLoginListener(photoRatingLoginListener)
                else -> addLoginListener(loginCallback)
            }
        }
    }

    /**
     * A missing key falls back to NormalView; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    val viewMode: ViewMode
        get() {
            val value = args.getString(MODE_KEY, ViewMode.NormalView.toString())
            return ViewMode.valueOf(value)
        }

    /**
     * A missing key reads as 0.
     */
    val routeId: Int
        get() = args.getInt(ROUTE_ID_KEY)

    override fun onRouteSelected(routeId: Int) {
        updateRouteId(routeId)
    }

    override fun onTickOpen(tickId: String) {
        val controller = AddEditTickHostController.newInstance(routeId, tickId)
        routeToChild(controller)
    }

    override fun onFooterClick() {
        this.routeToChild(FeedbackModalController())
    }

    /**
     * Rewrites args in place, so routeId and the reloaded query both see the new id; the next
     * emission rebuilds the whole list.
     */
    fun updateRouteId(routeId: Int){
        args.putInt(ROUTE_ID_KEY, routeId)
        loadRoute()
    }

    /**
     * CliffView hides the navigation bar, skips scroll callbacks and leaves the neighbor labels
     * empty.
     */
    enum class ViewMode{
        NormalView, CliffView
    }

    companion object {
        private val ROUTE_ID_KEY = "ROUTE_ID"
        private val MODE_KEY = "MODE"
        fun routeIdKey(): String {
            return ROUTE_ID_KEY
        }

        fun modeKey(): String {
            return MODE_KEY
        }

        /**
         * @param routeId id of the route to show
         * @param mode how the route is displayed
         * @return a new route controller
         */
        fun newInstance(routeId: Int, mode: ViewMode = ViewMode.NormalView): RouteDetailController {
            // The mode is stored by name, which is what viewMode reads back with valueOf.
            val args = BundleBuilder(Bundle())
                    .putInt(routeIdKey(), routeId)
                    .putString(modeKey(), mode.name)
                    .build()
            return RouteDetailController(args)
        }

        /**
         * Bundle keys used only by saveViewState and restoreViewState.
         */
        private val EXPANDED_TEXT_TITLES_KEY = "EXPANDED_TEXT_TITLES"
        private val RECYCLER_VIEW_STATE_KEY = "RECYCLER_VIEW_STATE"

    }


}
