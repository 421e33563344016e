package app.adapters

/**
 * Receives taps on the directions button of the area screen.
 */
interface DirectionsListener {
    fun onDirectionsClick()
}
