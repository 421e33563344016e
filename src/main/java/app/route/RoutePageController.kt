/*
 * One page of the nearby-routes pager: it shows a title and hosts a RouteDetailController in cliff
 * view inside its own child router, scaled to 90% and shifted upward. The route id lives in args.
 * setRouteId updates it and forwards it to the detail controller, so a reused page switches routes
 * without creating new controllers. A click on the click target reports the current id to
 * routeListener.
 */
package app.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.controller.ScreenMetrics
import app.permission.PermissionActivity
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.raltaren.android.R
import com.raltaren.android.model.Route
import units.BundleBuilder

class RoutePageController(args: Bundle) : Controller(args), RouteView {

	/**
	 * Built on first use from the id in args at that moment; later id changes reach it through
	 * updateRouteId.
	 */
	val routeController by lazy {
		RouteDetailController.newInstance(
				args.getInt("ROUTE_ID"),
				RouteDetailController.ViewMode.CliffView)
	}

	lateinit var routeControllerContainer: FrameLayout

	lateinit var titleView: TextView

	var routeListener: RouteSelectListener? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
		val v = inflater.inflate(R.layout.controller_route_container, container, false)
		routeControllerContainer = v.findViewById(R.id.route_controller_container)

		titleView = v.findViewById(R.id.title_text_view)

		// Scale the page down and move it up by half the height it loses
		v.scaleX = .9f
		v.scaleY = .9f
		val metrics = ScreenMetrics.getDisplayMetrics(this)
		val actionbarHeight = (activity as? PermissionActivity)?.getActionBarHeight() ?: 0
		val giveBackHeight = (metrics.heightPixels - actionbarHeight).toFloat()
		// translateAmount is 10% of giveBackHeight: 1752 px gives 175.2, so the view moves up by
		// 87.6 px.
		val translateAmount = giveBackHeight - .9f * giveBackHeight
		v.translationY = -translateAmount / 2

		v.findViewById<View>(R.id.click_target).setOnClickListener {
			// The id is read from args at click time, so the click reports the id from the latest
			// setRouteId.
			routeListener?.onRouteSelected(args.getInt("ROUTE_ID"))
		}

		return v
	}

	protected fun provideChildRouter(): Router = getChildRouter(routeControllerContainer)

	override fun onAttach(view: View) {
		super.onAttach(view)

		// The root is set only once, so on reattach the child router keeps the detail controller
		// it already holds.
		if (!provideChildRouter().hasRootController()) {
			provideChildRouter().setRoot(RouterTransaction.with(routeController))
		}
	}

	override fun showRoute(route: Route) {
		titleView.text = route.title
	}

	fun setRouteId(routeId: Int) {
		args.putInt("ROUTE_ID", routeId)
		routeController.updateRouteId(routeId)
	}

	companion object {
		fun create(routeId: Int) = RoutePageController(BundleBuilder(Bundle()).putInt("ROUTE_ID", routeId).build())
	}
}
