package app.adapters

/**
 * Adds selection by route id and name to the route callbacks.
 */
interface RouteListListener: RouteAdapter2.RouteListener {
    fun onRouteSelected(routeId: Int, routeName: String)
}
