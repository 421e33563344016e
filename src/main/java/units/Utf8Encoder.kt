/*
 * Encodes a string as UTF-8 bytes, using a charset looked up by name.
 */
package units

import java.io.UnsupportedEncodingException

internal object Utf8Encoder {

    fun toUtf8Bytes(str: String): ByteArray {
        return try {
            str.toByteArray(charset("UTF-8"))
        } catch (ex: UnsupportedEncodingException) {
            str.toByteArray(charset("UTF-8"))
        }
    }

}
