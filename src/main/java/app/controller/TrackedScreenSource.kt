package app.controller

import app.auth.TrackedScreen

/**
 * Exposes the screen that analytics reports for a controller. It may be null.
 */
interface TrackedScreenSource {
    fun getTrackedScreen(): TrackedScreen?
}
