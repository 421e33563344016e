package app.controller

import app.auth.TrackedScreen

/**
 * Exposes a title TrackedScreen as titleInfo. It may be null.
 */
interface TitleSource {
    fun getTitleInfo(): TrackedScreen?
}
