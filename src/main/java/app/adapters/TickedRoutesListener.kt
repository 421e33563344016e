package app.adapters

/**
 * Adds the selection of a route's tick, by route id and tick id, to the route callbacks.
 */
interface TickedRoutesListener: RoutesAdapter.RouteListener {
    fun onRouteSelected(routeId: Int, tickId: String)
}
