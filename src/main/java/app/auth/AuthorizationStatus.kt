/*
 * Two-state result of whether the user is authorized.
 */
package app.auth

enum class AuthorizationStatus {
    Authorized, NotAuthorized
}
