/*
 * Treats non-null text passed to setText as HTML and sends its links to an AppLinkProcessor.
 * setText turns line breaks into br tags and parses the result through HtmlFormatter with an
 * HtmlTagHandler. It then swaps each URLSpan for a ClickableSpan on the same range and flags and
 * sets LinkMovementMethod. Null text goes straight to the base class.
 */
package net.daldetra.aputils.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import net.daldetra.aputils.utils.AppLinkProcessor

import units.HtmlTagHandler
import units.HtmlFormatter

class LinkTextView
constructor(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    var appLinkProcessor: AppLinkProcessor? = null

    fun replaceLinkSpan(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        // The URL is captured first so the click still has it after the original span is removed.
        // If no processor is set, the click does nothing.
        val url = span.url
        strBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                appLinkProcessor?.processLink(url)
            }
        }, start, end, flags)
        strBuilder.removeSpan(span)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        if (text != null) {
            // CRLF is replaced before the single characters so that it becomes one br instead of
            // two.
            val htmlText = text.toString()
                .replace("\r\n".toRegex(), "<br/>")
                .replace("\n", "<br/>")
                .replace("\r", "<br/>")
            val spanned = HtmlFormatter.fromHtmlWithHandlers(htmlText, null, HtmlTagHandler(context))
            val strBuilder = SpannableStringBuilder(spanned)

            val spans = strBuilder.getSpans(0, spanned.length, URLSpan::class.java)

            for (span in spans) {
                replaceLinkSpan(strBuilder, span)
            }

            // Without LinkMovementMethod, the clickable spans would get no taps.
            if (movementMethod !is LinkMovementMethod) movementMethod = LinkMovementMethod.getInstance()
            super.setText(strBuilder, type)
        } else {
            super.setText(text, type)
        }
    }
}
