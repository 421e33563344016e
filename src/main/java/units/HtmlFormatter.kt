/*
 * Parses HTML strings into Spanned text using Android's legacy parsing mode, optionally with an
 * image getter and a custom tag handler.
 */
package units

import android.text.Html
import android.text.Spanned

object HtmlFormatter {

    fun fromHtml(source: String): Spanned {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    }

    fun fromHtmlWithHandlers(source: String, getter: Html.ImageGetter?, tagHandler: Html.TagHandler): Spanned {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, getter, tagHandler)
    }

}
