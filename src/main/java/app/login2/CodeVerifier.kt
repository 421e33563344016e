/*
 * Creates random code verifiers of 43 to 128 URL-safe characters. It also checks that a given
 * string fits that same length and character set.
 */
package app.login2

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Generates and validates code verifiers.
 */
internal object CodeVerifier {

    @JvmStatic
    fun generateCodeVerifier(): String {
        val secureRandom = SecureRandom().asKotlinRandom()
        // The range is inclusive, so both 43 and 128 can be drawn. Each character is then picked
        // independently from the 66 allowed.
        val size = (43..128).random(secureRandom) // 43-128 characters

        // URL-safe characters  ALPHA / DIGIT / "-" / "." / "_" / "~"
        val allowedChars =
            (('a'..'z') + ('A'..'Z') + ('0'..'9') + '-' + '.' + '_' + '~')
        return List(size) { allowedChars.random(secureRandom) }
            .joinToString("")
    }

    @JvmStatic
    fun isValidCodeVerifier(verifier: String?): Boolean {
        if (verifier == null ||
            verifier.isEmpty() ||
            verifier.length < 43 ||
            verifier.length > 128
        ) {
            return false
        }

        // The length check above already rules out empty strings. The regex then rejects any
        // character outside the set used by generateCodeVerifier.
        val formatPattern = "^[-._~A-Za-z0-9]+$".toRegex()
        return formatPattern.matches(verifier)
    }
}
