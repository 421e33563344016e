package app.auth

/**
 * Supplies a token on demand; the signature never allows null.
 */
interface TokenProvider {
    val token: String
}
