/*
 * Callback that receives the id of the route the user picked.
 */
package app.route

interface RouteSelectListener {
    fun onRouteSelected(routeId: Int)
}
