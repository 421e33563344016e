package units

import android.content.Context
import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Handed the tags Html doesn't know itself; they are left out and their text is kept.
 */
class HtmlTagHandler(context: Context) : Html.TagHandler {
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {}
}
