package app.common

import java.net.URLEncoder
import java.util.Locale

/**
 * Keys made from display texts.
 */
object TextKeys {
    /**
     * Key that titles are sorted by: trimmed and lower case, so case does not change the order.
     */
    fun sortKey(title: String): String = title.trim().lowercase(Locale.US)

    /**
     * The text made safe for a URL query value.
     */
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
