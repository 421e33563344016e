package app.routefinder

/**
 * Told by the RouteFinderHost how many routes the current filter matches.
 */
interface RouteFilterCallbacks {
    fun onRoutesCountChanged(count: Int)
}
