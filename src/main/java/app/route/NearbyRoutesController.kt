/*
 * Shows the routes of one area as a paged carousel in which each page is a scaled-down route view
 * and the neighbouring pages peek in at the side. On attach it builds a RoutePagerAdapter, and
 * loadAreas then queries Realm asynchronously for the area with the stored id. Each loaded, valid
 * result reaches showArea on the main thread, which sets the toolbar title, gives the sorted route
 * ids to the adapter and jumps to the stored route. Page changes write the current route id back
 * into args. On detach the adapter and the subscription are dropped.
 */
package app.route

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ContainerController
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.ScreenMetrics
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.permission.PermissionActivity
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import logging.Logger
import units.BundleBuilder

class NearbyRoutesController(args: Bundle) : BaseController(args) {

    var listener: RouteSelectListener? = null

    lateinit var viewPager: ViewPager

    var adapter: RoutePagerAdapter? = null
        private set

    private var subscription: Disposable? = null

    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.NearbyRoutes

    override fun createViewModel() = ControllerParams(null, true, false, skipTitle = true)

    fun getAreaId() = args.getInt(areaIdKey)

    fun getRouteId() = args.getInt(routeIdKey)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.controller_nearby_routes, container, false).apply {
            viewPager = findViewById(R.id.nearby_routes_viewpager)

            // Left padding and a negative page margin let the neighbouring page show
            val metrics = ScreenMetrics.getDisplayMetrics(this@NearbyRoutesController)
            // The padding is 10% of the screen width: a 1080 px wide screen gives 1080 - 972 = 108
            // px of left padding and a page margin of -54.
            val widthPadding = (metrics.widthPixels - (metrics.widthPixels * .9f)).toInt()
            viewPager.setPadding(widthPadding, 0, 0, 0)
            viewPager.pageMargin = -widthPadding / 2

            // Grow the pager by the height its scaled-down pages give up
            val layoutParams = viewPager.layoutParams
            // Falls back to 0 when the activity is null or is not a PermissionActivity.
            val actionbarHeight = (activity as? PermissionActivity)?.getActionBarHeight() ?: 0
            val giveBackHeight = metrics.heightPixels - actionbarHeight
            // The height is giveBackHeight plus 10% of it: a 1920 px screen with a 168 px action
            // bar gives 1752 + 175 = 1927.
            layoutParams.height = giveBackHeight + (giveBackHeight - (.9f * giveBackHeight)).toInt()
            viewPager.layoutParams = layoutParams

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    adapter?.getRouteId(position)?.let {
                        // Keeping args in step means a later showArea, for example after a Realm
                        // update, reselects the page the user moved to rather than the one first
                        // passed in.
                        args.putInt(routeIdKey, it)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }

    fun showArea(area: Area) {
        val areaName = activity?.resources?.getString(R.string.nearby_routes_title, area.title)
        (parentController as? ContainerController)?.setToolbarTitle(areaName)

        // Pages follow positionInArea order, and when area.routes is null nothing on the pager
        // changes.
        area.routes?.sort("positionInArea")?.let { areaRoutes ->
            adapter?.setRoutes(areaRoutes.map { it.id })

            var foundIndex = -1

            for ((i, r) in areaRoutes.withIndex()) {
                if (r.id == getRouteId()) {
                    foundIndex = i
                    break
                }
            }

            // A match at index 0 and no match (-1) both leave the current item as it is.
            if (foundIndex > 0) {
                viewPager.currentItem = foundIndex
            }
        }
    }

    fun loadAreas() {
        // Disposes any earlier subscription, so repeated attaches do not stack Realm listeners
        // that each call showArea.
        subscription?.disposeIfNotDisposed()

        subscription = RealmProvider.getCachedMainRealm(AppServices)
                .where(Area::class.java)
                .equalTo("id", getAreaId())
                .findAllAsync()
                .asFlowable()
                .filter { areaResults -> areaResults.isLoaded }
                .filter { areaResults -> areaResults.isValid }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { Logger.error(it, "Error loading area") }
                .subscribe { it.firstOrNull()?.let { area -> showArea(area) } }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Each attach starts with a fresh adapter that has no routes; the ids arrive later through
        // showArea.
        adapter = RoutePagerAdapter(this, emptyList()).apply {
            listener = object : RouteSelectListener {
                override fun onRouteSelected(routeId: Int) {
                    // Forwards the selection, then calls popController on the parent controller
                    // when it is an ImmersiveController.
                    this@NearbyRoutesController.listener?.onRouteSelected(routeId)
                    (parentController as? ImmersiveController)?.popController()
                }
            }
        }

        viewPager.adapter = adapter

        loadAreas()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Stops the Realm updates, so showArea is not driven while the view is detached.
        adapter = null
        viewPager.adapter = null
        subscription?.disposeIfNotDisposed()
    }

    companion object {
        const val areaIdKey = "NEARBY_CONTAINING_AREA_ID"
        const val routeIdKey = "ROUTE_ID"

        /**
         * getAreaId and getRouteId read these keys back, and Bundle.getInt gives 0 for a key that
         * is absent.
         */
        fun create(areaId: Int, routeId: Int) = NearbyRoutesController(
                BundleBuilder(Bundle())
                        .putInt(areaIdKey, areaId)
                        .putInt(routeIdKey, routeId)
                        .build()
        )
    }
}
