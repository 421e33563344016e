/*
 * Feeds a list of route ids to a Conductor pager, giving each page its own router that hosts a
 * tagged RoutePageController. setRoutes swaps the list and refreshes the pager.
 */
package app.route

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter

class RoutePagerAdapter(controller: Controller, private var routes: List<Int>) : RouterPagerAdapter(controller) {

	var listener: RouteSelectListener? = null

	fun getRouteId(position: Int): Int? {
		// A position past the end gives null instead of throwing.
		return (if (position < routes.size) routes[position] else null)
	}

	override fun getCount(): Int {
		return routes.size
	}

	override fun configureRouter(router: Router, position: Int) {
		val routeId = routes[position]
		// A router that already has a page is reused: the tagged controller gets the current
		// listener and route id instead of being replaced.
		if (!router.hasRootController()) {
			val controller = RoutePageController.create(routeId)
			controller.routeListener = listener
			router.setRoot(RouterTransaction.with(controller).tag(CONTROLLER_TAG))
		} else {
			val controller = router.getControllerWithTag(CONTROLLER_TAG) as? RoutePageController
			controller?.routeListener = listener
			controller?.setRouteId(routeId)
		}
	}

	override fun getPageWidth(position: Int): Float {
		// Each page takes 90% of the pager width, which leaves room for the neighbouring page to
		// show.
		return .9f
	}

	fun setRoutes(routes: List<Int>) {
		this.routes = routes
		notifyDataSetChanged()
	}

	companion object {
		private const val CONTROLLER_TAG = "ROUTE_CONTROLLER"
	}
}
