/*
 * Two-state flag for whether a user is logged in.
 */
package app.auth

enum class LoginStatus {
    NotLoggedIn, LoggedIn
}
