/*
 * Names the three login providers: email, Facebook and ONX.
 */
package analytics

enum class LoginProvider {
    EMAIL,
    FACEBOOK,
    ONX
}
