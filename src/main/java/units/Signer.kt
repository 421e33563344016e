package units

import java.security.MessageDigest

/**
 * Signs the web pages' parameters: the server checks the "s" parameter against the same digest.
 */
object Signer {
    /** The lower-case hex MD5 digest of the UTF-8 text. */
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
