/*
 * Shows a legal-agreement screen as a Conductor controller. The screen has a close button, an
 * agree button, and a blurb built from a formatted string resource. The blurb's HTML links are
 * turned into clickable spans, and a tap on one pushes a WebViewController for that URL onto the
 * same router. Agreeing pops this controller and then runs the agree callback, and the optional
 * shown callback fires each time the view attaches.
 */
package ui.legal

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.raltaren.android.R
import units.HtmlFormatter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import web.WebViewController

open class LegalAgreementController(
        private val appName: String
,       private val agreeCallback: () -> Unit
,       private val onShownCallback: (() -> Unit)? = null
,       bundle: Bundle? = null)
        : Controller(bundle) {

    /**
     * Bundle-only constructor, with an empty app name and callbacks that do nothing. A controller
     * built this way never reports agreement to anyone.
     */
    constructor(bundle: Bundle?)
        : this(
            appName       = ""
        ,   agreeCallback = {}
        ,   onShownCallback = null
        ,   bundle        = bundle)

    init {
        // onViewCreated runs right after onCreateView, before the view state is restored.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }
        })
    }

    open fun onViewCreated(view: View) {}

    /**
     * These are set in onCreateView, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var closeButton   : ImageButton
    lateinit var blurbTextView : TextView
    lateinit var agreeButton   : Button

    /**
     * Parses the HTML and copies it into a mutable builder. It then swaps every URLSpan in the
     * full range for a ClickableSpan that passes the URL to handler instead of opening it
     * directly.
     */
    private fun linkifyUrls(text: String, handler: (String) -> Unit): SpannableStringBuilder {
        val urledRawText = HtmlFormatter.fromHtml(text)
        return SpannableStringBuilder(urledRawText).let {
            val spans = it.getSpans(0, urledRawText.length, URLSpan::class.java)
            for (span in spans) {
                replaceUrlSpan(it, span, handler)
            }
            it
        }
    }

    fun popSelf() {
        router.popController(this)
    }

    /**
     * Open so subclasses can change the link wording that is passed into the legal text.
     */
    open fun getPrivacyPolicyLinkText(context: Context): String {
        return context.getString(R.string.privacy_policy_link_text)
    }

    open fun getTermsOfUseLinkText(context: Context): String {
        return context.getString(R.string.license_terms_of_use_link_text)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_legal_agreement, container, false).apply {
            closeButton   = this.findViewById(R.id.closeButton)
            blurbTextView = this.findViewById(R.id.blurbTextView)
            agreeButton   = this.findViewById(R.id.agreeButton)

            closeButton.setOnClickListener { popSelf() }
            // The pop is requested first, then the callback runs.
            agreeButton.setOnClickListener {
                popSelf()
                agreeCallback()
            }

            // With no activity, the blurb keeps whatever text the layout gave it and gets no
            // links.
            activity?.let { context ->
                val termsOfUseUrl = context.getString(R.string.terms_of_use_url)
                val privacyPolicyUrl = context.getString(R.string.privacy_policy_url)

                // The string resource takes five format arguments in this order: app name, terms
                // URL, terms link text, privacy URL, privacy link text.
                val rawLegalText = context.getString(
                        R.string.legal_agreement_text,
                        appName,
                        termsOfUseUrl,
                        getTermsOfUseLinkText(context),
                        privacyPolicyUrl,
                        getPrivacyPolicyLinkText(context))

                val legalTextWithUrlLinks = linkifyUrls(rawLegalText) {
                    urlString -> router.pushController(
                        RouterTransaction.with(WebViewController(urlString)))
                }

                blurbTextView.text = legalTextWithUrlLinks
                // Without LinkMovementMethod, taps on the ClickableSpans would not reach onClick.
                blurbTextView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * Runs on every attach, not just the first, so the shown callback can fire more than once.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        onShownCallback?.invoke()
    }

    companion object {
        // Swaps a URLSpan for a clickable span that hands its URL to clickHandler.
        fun replaceUrlSpan(strBuilder: SpannableStringBuilder, span: URLSpan, clickHandler: (String) -> Unit) {
            val start = strBuilder.getSpanStart(span)
            val end   = strBuilder.getSpanEnd(span)
            // Start, end and flags are read before removal, because getSpanStart and getSpanEnd
            // return -1 once the span is gone.
            val flags = strBuilder.getSpanFlags(span)
            val clickSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // The URL comes from the captured URLSpan object, which stays readable after
                    // it is removed from the text.
                    clickHandler(span.url)
                }
            }

            // The new span is added before the old one is removed, so the range is covered the
            // whole time.
            strBuilder.setSpan(clickSpan, start, end, flags)
            strBuilder.removeSpan(span)
        }
    }
}
