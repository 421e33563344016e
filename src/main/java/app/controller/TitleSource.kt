package app.controller

import app.auth.TokenProvider

/**
 * Exposes a title TokenProvider as titleInfo. It may be null.
 */
interface TitleSource {
    fun getTitleInfo(): TokenProvider?
}
