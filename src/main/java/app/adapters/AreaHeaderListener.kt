package app.adapters

/**
 * Buttons of the area header and stats rows; onBookmarkChanged receives the new bookmark state.
 */
interface AreaHeaderListener {

    fun onTodosClick()

    fun onShareClick()

    fun onBookmarkChanged(bookmarked: Boolean)

    fun onShowMap()

    fun onRouteFinderClick()

    fun onAreaNavClick()

    fun onTicksClick()
}
