package app.auth

/**
 * A screen as analytics reports it: token is the screen's name (reportScreen), also the router
 * tag of an immersive screen's root. It is never null.
 */
interface TrackedScreen {
    val token: String
}
