/*
 * Lists the choices the confirm-login screen reports to its listener.
 */
package app.login

enum class LoginMethod {
    EMAIL,
    FACEBOOK,
    CANCEL
}
