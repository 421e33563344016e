/*
 * Receives changed filter options, and registers or unregisters callbacks that track routeCount.
 */
package app.routefinder

interface RouteFinderHost {
    fun onOptionsChanged(options: RouteFinderOptions?)

    fun unregisterCountCallbacks(callbacks: RouteFilterCallbacks)

    fun registerCountCallbacks(callbacks: RouteFilterCallbacks)

    val routeCount: Int
}
