package app.adapters

/**
 * Route screen actions; onFavoriteChanged receives the new favorite state.
 */
interface RouteActionsListener {

    fun onLogClick()

    fun onBookmarkClick()

    fun onFavoriteChanged(favorite: Boolean)

    fun onShowMap()

    fun onStartClimb()

    fun onRefresh()

    fun onSubscribe()
}
