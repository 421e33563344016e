package app.routefinder

/**
 * Passed as the presenter to RouteFinderFilterController.
 */
interface RouteFinderHost {
    fun onScreenOpened(options: RouteFinderOptions?)

    fun onFilterApplied(callbacks: RouteFilterCallbacks)

    fun onFilterReset(callbacks: RouteFilterCallbacks)

    val requestCode: Int
}
