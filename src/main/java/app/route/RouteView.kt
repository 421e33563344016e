/*
 * Contract for a view that can be handed a Route to display.
 */
package app.route

import com.raltaren.android.model.Route

interface RouteView {
	fun showRoute(route: Route)
}
