/*
 * Runs a map screen inside a Conductor controller. It inflates the map layout, passes lifecycle
 * calls to MapView, and shows detail panels (area lists, area details, trail details) in a child
 * router whose container starts halfway down the view. Map events (cluster taps, map clicks,
 * camera idle) arrive through the listener interfaces and replace or pop the child router's top
 * controller. A message bar slides down from the top and pushes the button row by its own height.
 * Locating the user chains a permission check, a location-services check, a single location update
 * and a camera move. On save, the visible bounds and any open area-list selection are stored;
 * after restore, a later global layout moves the camera there and reopens the list.
 */
package app.map.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import analytics.AnalyticsEvents
import analytics.RemoteConfigManager
import app.area.AreaController
import app.area.TreeNode
import app.changehandler.PopChangeHandler
import app.changehandler.PushChangeHandler
import app.common.TextKeys
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState
import app.map.LocationUpdates
import app.map.toCoreLocation
import app.map.toLatLngBounds
import app.core.RealmProvider
import app.trail.TrailController
import logging.Logger
import app.settings.InterstitialController
import app.webmap.WebMapLinks
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.activity.MainActivity
import com.raltaren.android.map.AreaCluster
import com.raltaren.android.map.MapPadding
import com.raltaren.android.map.MapView
import com.raltaren.android.map.MapViewListener
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import download.DownloadListener
import download.DownloadPopupController
import links.ActionResolver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import units.ActivityType
import units.BundleBuilder

/**
 * Subclasses can override permissionCallback and locateUser. Views are bound in onCreateView and
 * detailRouter in onAttach, so members that touch them must not run before those callbacks.
 */
abstract class MapController : BaseController, MapViewListener, MapConnector,
        ViewTreeObserver.OnGlobalLayoutListener, MapAreaListController.AreaChangeListener {

    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Keys shared by the constructor args and the saved view state. baseIdKey and areaIdsKey hold
     * the open area-list selection, and boundsKey holds the camera bounds.
     */
    companion object {
        private val baseIdKey = "BASE_ID"
        private val areaIdsKey = "AREA_IDS"
        private val areaIdKey = "AREA_ID"
        private val trailIdKey = "TRAIL_ID"
        private val boundsKey = "BOUNDS"

        fun areaIdArgKey() = areaIdKey
        fun trailIdArgKey() = trailIdKey
        // onCreateView reads this with getInt, which returns 0 for a missing key, so an area id of
        // 0 is treated as no area.
        fun createAreaArgs(areaId: Int): Bundle {
            return BundleBuilder(Bundle())
                    .putInt(areaIdArgKey(), areaId)
                    .build()
        }

        fun createTrailArgs(trailId: Int): Bundle {
            return BundleBuilder(Bundle())
                    .putInt(trailIdArgKey(), trailId)
                    .build()
        }
    }

    enum class MessageColor { Gray, Red }

    /**
     * Both values are lazy, so each controller instance reads them from remote config once. The
     * flag is checked on every camera idle, and the label is read in onCreateView.
     */
    private val webMapEnabled: Boolean by lazy { RemoteConfigManager.getInstance().isOnxButtonOnMapShown() }
    private val webMapLabel: String? by lazy { RemoteConfigManager.getInstance().getOnxButtonOnMapName() }

    /**
     * Set in onCreateView and cleared in onDestroyView. Calls made through it with ?. do nothing
     * outside the view's lifetime.
     */
    var mapView: MapView? = null
        private set
    lateinit var onxButton: View
    lateinit var onxButtonTextView: TextView
    lateinit var buttonsLayout: View
    lateinit var debugZoomTextView: TextView
    lateinit var satImageView: ImageView
    lateinit var detailContainer: FrameLayout
    lateinit var messageView: View
    lateinit var messageTextView: TextView
    lateinit var messageProgressBar: ProgressBar
    /**
     * These cache the last heights that onGlobalLayout acted on. onDetach resets them to 0 rather
     * than null, so the next layout compares against 0 and recomputes.
     */
    private var lastLayoutHeight: Int? = null
    private var lastPaddingHeight: Int? = null
    /**
     * Remembered so onGlobalLayout can reapply the shown or hidden offset without animation after
     * the message view's height changes.
     */
    private var messageShown: Boolean = false
    protected var locationDisposable: Disposable? = null
    private var messageDisposable: Disposable? = null
    /**
     * Holds the bounds restored from saved state until a layout pass applies them. While it is
     * non-null, map padding updates are held back.
     */
    private var pendingBounds: LatLngBounds? = null
    /**
     * Stores the base id and area ids of the area list on screen. It is saved with the view state
     * and replayed after the pending bounds are applied.
     */
    private var pendingSelection: Pair<Int, List<Int>>? = null
    lateinit var detailRouter: Router

    /**
     * Called with true after the permission is granted or after returning from settings with
     * location available. The default retries locateUser with animation, and a null value turns
     * the retry off.
     */
    open val permissionCallback: ((Boolean) -> Unit)? = { locateUser(true) }

    /**
     * Registers this controller as the list's AreaChangeListener so the list's area actions come
     * back here.
     */
    private fun pushAreaList(baseId: Int, ids: List<Int>) {
        val controller = MapAreaListController.newInstance(baseId, ids)
        controller.areaListener = this
        showController(controller)
    }

    /**
     * Each parameter is optional, and null leaves that property as it is, so showMessage(animate =
     * false) only slides the bar back into place. The bar moves to offset 0 and the buttons move
     * down by the bar's height; for example, a 48 px bar pushes the buttons down 48 px.
     */
    fun showMessage(text: String? = null,
                    visible: Boolean? = null,
                    animate: Boolean = true,
                    color: MessageColor? = null,
                    hideAfterSeconds: Long? = null) {
        if (text != null) {
            messageTextView.text = text
        }
        // visible only toggles the spinner; the bar itself is shown regardless.
        if (visible != null) {
            messageProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (color != null) {
            val colorInt = when (color) {
                MessageColor.Gray -> ContextCompat.getColor(messageView.context, R.color.mapMessageGray)
                MessageColor.Red -> ContextCompat.getColor(messageView.context, R.color.mapMessageRed)
            }
            messageView.setBackgroundColor(colorInt)
        }

        if (animate) {
            messageView.animate().translationY(0f)
            buttonsLayout.animate().translationY(messageView.height.toFloat())
        } else {
            messageView.translationY = 0f
            buttonsLayout.translationY = messageView.height.toFloat()
        }
        // A new timed hide cancels the earlier timer, so only the latest hide is scheduled.
        if (hideAfterSeconds != null) {
            messageDisposable?.let { it.disposeIfNotDisposed() }
            // The timer's result is observed on the main thread because hideMessage changes views.
            messageDisposable = Observable.timer(hideAfterSeconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                hideMessage(animate)
            }
        }

        messageShown = true
    }

    private fun onMapSettled() {}

    /**
     * onActivityResult handles request code 71 when the user comes back from the system location
     * settings.
     */
    private fun openLocationSettings(dialog: MaterialDialog, which: DialogAction) {
        registerForActivityResult(71)
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 71)
    }

    /**
     * The button is shown only when the remote flag is on and the camera target is a location that
     * WebMapLinks supports. Visibility is written only when it actually changes.
     */
    private fun updateOnxButtonVisibility() {
        val cameraPosition = mapView?.googleMap?.cameraPosition
        val target = cameraPosition?.target

        if (webMapEnabled && target != null && WebMapLinks.isSupportedLocation(target)) {
            if (onxButton.visibility != View.VISIBLE) {
                onxButton.visibility = View.VISIBLE
            }
        } else {
            if (onxButton.visibility != View.GONE) {
                onxButton.visibility = View.GONE
            }
        }
    }

    /**
     * Moves the bar up by its own height so it sits fully above the top, and moves the buttons
     * back to 0. The height is read at call time, so onGlobalLayout calls this again after the
     * height changes.
     */
    fun hideMessage(animate: Boolean = true) {
        val height = messageView.height

        if (animate) {
            messageView.animate().translationY(-height.toFloat())
            buttonsLayout.animate().translationY(0f)
        } else {
            messageView.translationY = -height.toFloat()
            buttonsLayout.translationY = 0f
        }

        messageShown = false
    }

    /**
     * With a camera position, the URL is the map link for the current camera and the Climb
     * activity; without one, it is a fixed discovery URL. Either way the tracking query, which
     * includes the encoded button text, is appended.
     */
    private fun onOnxButtonClick(view: View) {
        val buttonTitle = onxButtonTextView.text?.toString()?.let { TextKeys.encode(it) }

        val utmQueryString = "utm_source=exampleapp&utm_medium=android&utm_campaign=MapButton&utm_content=" + buttonTitle
        val url = mapView?.googleMap?.cameraPosition?.let {
            "${WebMapLinks.buildMapUrl(it, ActivityType.Climb)}&$utmQueryString"
        } ?: "https://webmap.example/backcountry/map/discover?$utmQueryString"

        // actionSource is passed to analytics. It stays null on the in-app path and when there is
        // no activity.
        var actionSource: ActionResolver.UrlActionSource? = null

        // This preference picks between opening the URL outside the app and an in-app interstitial.
        // actionSource stays null on the in-app path.
        if (AppPreferences.skipInterstitial) {
            activity?.let {
                actionSource = ActionResolver.resolve(url, it)
            }
        } else {
            val webController = InterstitialController.newInstance(url, "map", onxButtonTextView.text.toString())
            push(webController, PushChangeHandler(), PushChangeHandler())
        }

        // The analytics event is recorded on both paths.
        AnalyticsEvents.tappedOnxButton("map", onxButtonTextView.text.toString(),
                AppPreferences.skipInterstitial, AnalyticsEvents.InterstitialAction.fromSource(actionSource))
    }

    /**
     * Switches between satellite and terrain. Any type other than satellite, normal for example,
     * goes to satellite. The choice is saved so that onAttach can restore the button icon.
     */
    private fun onSatButtonClick(view: View) {
        val sat = mapView?.googleMap?.mapType == GoogleMap.MAP_TYPE_SATELLITE
        val mapType = if (sat) GoogleMap.MAP_TYPE_TERRAIN else GoogleMap.MAP_TYPE_SATELLITE

        mapView?.updateMapType(mapType)
        setSatImageResource(mapType)

        AppPreferences.mapType = mapType
    }

    private fun onLocButtonClick(view: View) {
        locateUser(true)
    }

    /**
     * Opens this app's details page in system settings, using a package: URI built from the
     * activity's package name.
     */
    private fun openAppSettings(activity: Activity, dialog: MaterialDialog, which: DialogAction) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.setData(Uri.parse("package:${activity.packageName}"))

        startActivityForResult(intent, 73)
    }

    fun openAreaDetail(areaId: Int) {
        val areaController = AreaController.newInstance(areaId)
        push(areaController)
    }

    /**
     * On return from either settings screen, MainActivity rechecks location state.
     * permissionCallback then runs after a 2000 ms delay, but only if both the permission and
     * location services are now available.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 71: location source settings, 73: app details settings
        if (requestCode == 71 || requestCode == 73) {
            (activity as? MainActivity)?.let {
                it.checkLocationState()

                if (isLocationServicesEnabled() && hasLocationPermission()) {
                    launch {
                        delay(2000)
                        permissionCallback?.invoke(true)
                    }
                }
            }
            // Returning here keeps these request codes from reaching super.
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A DetailPanel receives this controller as its MapConnector and decides whether the router
     * pops its last view. An area list records its selection for saving; any other controller
     * clears the selection.
     */
    fun showController(controller: Controller) {
        (controller as? DetailPanel)?.let {
            it.setMapConnector(this)
            detailRouter.setPopsLastView(it.popsLastView())
        }

        if (controller is MapAreaListController) {
            pendingSelection = Pair(controller.baseId, controller.areaIds.toList())
        } else {
            pendingSelection = null
        }

        // The top controller is replaced, or set as root when the stack is empty. As long as only
        // this method adds to the router, the stack stays one controller deep.
        if (detailRouter.backstackSize > 0) {
            detailRouter.replaceTopController(RouterTransaction.with(controller)
                    .pushChangeHandler(PushChangeHandler())
                    .popChangeHandler(PopChangeHandler()))
        } else {
            detailRouter.setRoot(RouterTransaction.with(controller)
                    .pushChangeHandler(PopChangeHandler())
                    .popChangeHandler(PopChangeHandler()))
        }
    }

    /**
     * The anchor item's area becomes the list's base, and every member's area id goes into the
     * list.
     */
    override fun onAreaClusterClicked(cluster: AreaCluster) {
        pushAreaList(baseId = cluster.anchorItem.areaId, ids = cluster.members.map { it.areaId })
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        mapView?.onMapResume()
        // detailRouter is bound here, so onDetach and onMapClick rely on onAttach having run
        // first.
        detailRouter = getChildRouter(detailContainer)

        // After reattaching with a panel still in the stack, the router's pop setting is restored
        // from the root controller.
        if (detailRouter.backstackSize > 0) {
            // popsLastView falls back to true when the root controller is not a DetailPanel.
            val pops = (detailRouter.backstack.firstOrNull()?.controller() as? DetailPanel)?.popsLastView() ?: true
            detailRouter.setPopsLastView(pops)
        }

        setSatImageResource(AppPreferences.mapType)
        // Paired with removeOnGlobalLayoutListener in onDetach.
        view.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setSatImageResource(mapType: Int) {
        if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            satImageView.setImageResource(R.drawable.sat_button_on)
        } else {
            satImageView.setImageResource(R.drawable.sat_button_off)
        }
    }

    /**
     * onMapCreate gets null rather than the saved state. The camera is restored through
     * pendingBounds instead.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_map, container, false)

        mapView = view.findViewById(R.id.map_view)
        mapView?.let {
            it.onMapCreate(null)
            it.listener = this
        }

        onxButton = view.findViewById(R.id.onx_button)
        onxButton.setOnClickListener { onOnxButtonClick(it) }

        onxButtonTextView = view.findViewById(R.id.onx_button_text_view)
        onxButtonTextView.text = webMapLabel

        buttonsLayout = view.findViewById(R.id.buttons_layout)
        debugZoomTextView = view.findViewById(R.id.debug_zoom_text_view)
        satImageView = view.findViewById(R.id.sat_image_view)

        val satButton = view.findViewById<View>(R.id.sat_button)
        satButton.setOnClickListener { onSatButtonClick(it) }

        val areaId = args.getInt(areaIdKey)
        if (areaId != 0) {
            mapView?.areaId = areaId
        }
        val trailId = args.getInt(trailIdKey)
        if (trailId != 0) {
            mapView?.trailId = trailId
        }

        val locButton = view.findViewById<View>(R.id.loc_button)
        locButton.setOnClickListener { onLocButtonClick(it) }

        detailContainer = view.findViewById(R.id.detail_container)

        messageView = view.findViewById(R.id.message_view)
        messageTextView = view.findViewById(R.id.message_text_view)
        messageProgressBar = view.findViewById(R.id.progress_bar)

        return view
    }

    /**
     * This returns early when the permission or location services are missing;
     * checkLocationPermission has already started a request or shown a dialog, and
     * permissionCallback retries later. Any earlier subscription is disposed first, so only one
     * location request runs at a time.
     */
    open fun locateUser(animate: Boolean) {
        if (!checkLocationPermission()) {
            return
        }

        showMessage("Loading", true)
        locationDisposable?.let { it.disposeIfNotDisposed() }

        activity?.let {
            // The first update ends the subscription, so only one fix is used. With a fix, the map
            // centres on it and includes areas. Without one, a red error shows with the spinner
            // off and hides after 4 seconds.
            locationDisposable = LocationUpdates.requestLocationUpdates(it).subscribe({ update ->
                hideMessage()
                locationDisposable?.let { disposable -> disposable.disposeIfNotDisposed() }
                locationDisposable = null
                update.location?.let {
                    mapView?.centerOnLocation(location = it.toCoreLocation(), includingAreas = true, animate = animate)
                } ?: run {
                    val errorString = messageView.context.getString(R.string.location_error)
                    showMessage(text = errorString, visible = false, color = MessageColor.Red, hideAfterSeconds = 4L)
                }
            }, { error ->
                Logger.error(error, "Error processing location")
            })
        }
    }

    /**
     * Pauses the map, stops layout callbacks, closes the open detail panel, cancels both
     * subscriptions and resets the height caches.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)

        mapView?.onMapPause()
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        if (detailRouter.backstackSize > 0) {
            detailRouter.popCurrentController()
        }

        messageDisposable?.let { it.disposeIfNotDisposed() }
        locationDisposable?.let { it.disposeIfNotDisposed() }

        lastPaddingHeight = 0
        lastLayoutHeight = 0
    }

    /**
     * The permission is checked before location services. If services are off, a dialog offers the
     * location settings and false is returned. An exception during the services check is logged,
     * and the method goes on to return true.
     */
    fun checkLocationPermission(): Boolean {
        // Without the permission, it is requested and false is returned. The answer arrives in
        // onRequestPermissionsResult with code 67.
        if (!hasLocationPermission()) {
            requestPermissions(Array(1, { Manifest.permission.ACCESS_FINE_LOCATION }), 67)
            return false
        }

        try {
            if (!isLocationServicesEnabled()) {
                activity?.let {
                    MaterialDialog.Builder(it)
                            .title(R.string.dialog_location_services_head)
                            .content(R.string.dialog_location_services_body)
                            .positiveText(R.string.action_settings)
                            .negativeText(R.string.add_tick_cancel_delete)
                            .onPositive { dialog, which -> openLocationSettings(dialog, which) }
                            .show()
                }
                return false
            }
        } catch (e: Exception) {
            Logger.error(e)
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 67) {
            // An empty grantResults, as happens when the request is cancelled, counts as a denial.
            // The denial dialog offers the app's settings page.
            if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback?.invoke(true)
            } else {
                activity?.let {
                    MaterialDialog.Builder(it)
                            .title(R.string.dialog_location_permission_denied_head)
                            .content(R.string.dialog_location_permission_denied_body)
                            .positiveText(R.string.action_settings)
                            .negativeText(R.string.add_tick_cancel_delete)
                            .onPositive { dialog, which ->
                                openAppSettings(it, dialog, which)
                            }
                            .show()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The bounds may be null. The selection is restored only when the saved base id is positive,
     * which a missing key (0) is not, and the ids array exists.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        pendingBounds = savedViewState.getParcelable(boundsKey)
        val baseId = savedViewState.getInt(baseIdKey)
        if (baseId > 0) {
            savedViewState.getIntArray(areaIdsKey)?.let { ids ->
                pendingSelection = Pair(baseId, ids.toList())
            }
        }
    }

    /**
     * A tap on the map closes the top detail panel, if one is open.
     */
    override fun onMapClick() {
        if (detailRouter.hasRootController()) {
            detailRouter.popCurrentController()
        }
    }

    /**
     * The map padding is set to zero before the visible bounds are read. The selection is written
     * and then cleared.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)

        mapView?.mapPadding = MapPadding(0, 0, 0, 0)
        mapView?.googleMap?.projection?.visibleRegion?.latLngBounds?.let {
            outState.putParcelable(boundsKey, it)
        }
        pendingSelection?.let { (baseId, ids) ->
            outState.putInt(baseIdKey, baseId)
            outState.putIntArray(areaIdsKey, ids.toIntArray())
            pendingSelection = null
        }
    }

    /**
     * The area's package id comes from the main realm, and the package record from the package
     * realm. If the package is not Selected, or its download errored, a download popup opens; its
     * onDownload callback opens the area detail for the id it receives. Otherwise the detail opens
     * at once. A missing area or package does nothing.
     */
    override fun onOpenArea(area: TreeNode) {
        val packageId = RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java)
                .equalTo("id", area.id)
                .findFirst()?.packageRef?.id
        packageId?.let {
            val realm = RealmProvider.getCachedPackageRealm(AppServices)
            realm.where(Package::class.java)
                    .equalTo("id", it)
                    .findFirst()?.let { pkg ->
                        if (InstallInfo.packageStateOf(pkg) != PackageState.Selected
                                || InstallInfo.downloadStateOf(pkg) == DownloadState.Errored) {
                            val controller = DownloadPopupController.newInstance(it, area.id, ModelType.Area)
                            controller.setListener(object : DownloadListener {
                                override fun onDownload(id: Int, modelType: ModelType) {
                                    this@MapController.openAreaDetail(id)
                                }
                            })
                            routeToChild(controller)
                        } else {
                            openAreaDetail(area.id)
                        }
                    }
        }
    }

    override fun onLocateArea(area: TreeNode) = zoomToArea(area)

    /**
     * The camera animates to the Area record's bounds with no padding. Nothing happens if the
     * record is missing.
     */
    override fun zoomToArea(area: TreeNode) {
        val bounds = RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java)
                .equalTo("id", area.id)
                .findFirst()?.toLatLngBounds()
        if (bounds != null) {
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0)
            mapView?.googleMap?.animateCamera(cameraUpdate)
        }
    }

    /**
     * Only the first selected trail is shown.
     */
    override fun trailsSelected(ids: List<Int>) {
        if (ids.isNotEmpty()) {
            showController(TrailController.newInstance(ids.first()))
        }
    }

    override fun onCameraIdle() {
        updateOnxButtonVisibility()
        onMapSettled()
    }

    /**
     * When the view height changes, the detail container's top margin is set to half the height;
     * for example, a height of 1600 gives a margin of 800. The message offsets are then reapplied
     * without animation. Otherwise, the map's bottom padding follows the container height once it
     * differs from the cached value.
     */
    override fun onGlobalLayout() {
        if (lastLayoutHeight != view?.height) {
            // layout changed
            val params = detailContainer.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = (view?.height ?: 0) / 2
            detailContainer.layoutParams = params
            lastLayoutHeight = view?.height

            if (messageShown) {
                showMessage(animate = false)
            } else {
                hideMessage(animate = false)
            }
        } else {
            if (lastPaddingHeight == null || lastPaddingHeight != detailContainer.height) {
                // map padding changed
                if (pendingBounds == null) {
                    mapView?.updateBottomPadding(detailContainer.height)
                    lastPaddingHeight = detailContainer.height
                }
            }

            // The restored bounds are applied once, and only after that is the saved area list
            // pushed again.
            pendingBounds?.let {
                mapView?.googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 0))
                pendingBounds = null
                pendingSelection?.let {
                    pendingSelection = null
                    pushAreaList(it.first, it.second)
                }
            }
        }
    }

    /**
     * Returns false when the activity is missing or is not a MainActivity.
     */
    fun hasLocationPermission(): Boolean {
        return (activity as? MainActivity)?.hasLocationPermission ?: false
    }

    fun isLocationServicesEnabled(): Boolean {
        return (activity as? MainActivity)?.locationEnabled ?: false
    }

    /**
     * Destroys the map and drops the reference, so later ?. calls do nothing.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        mapView?.onMapDestroy()
        mapView = null
    }
}
