package app.settings

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.common.LegalLinks
import app.controller.BaseController
import app.controller.ControllerParams
import app.auth.TrackedScreen
import app.core.AnalyticsScreen
import com.raltaren.android.R
import web.WebViewController
import units.ActivityType
import units.HtmlFormatter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AboutController: BaseController() {
  lateinit var progressBar: ProgressBar

  override fun createViewModel(): ControllerParams = ControllerParams("About", true, false)
  override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.About

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflater.inflate(R.layout.controller_about, container, false)

    val textView = view.findViewById<TextView>(R.id.info_text_view)
    // Fixed value in milliseconds since the epoch. It is formatted in the device locale's MEDIUM
    // date style, so the text shown depends on the locale and not only on this number.
    val timestamp = 1745439968052L
    val date = Date(timestamp)
    val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
    val dateStr = df.format(date)

    var aboutText = "Version 25.17.0 (Build 177) $dateStr"

    // Add Copyright
    val copyright = activity!!.resources.getString(R.string.about_copyright)
    val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
    val currentYear = sdf.format(Date())

    // aboutText is HTML: <br/> starts a new line, and the anchor becomes a link once
    // HtmlFormatter.fromHtml runs.
    aboutText += "<br/>$copyright $currentYear"

    // Add Climb link
    aboutText += "<br/><a href='${ActivityType.Climb.getBaseUrl()}'>${ActivityType.Climb.getDisplayName()}</a>"

    textView.text = HtmlFormatter.fromHtml(aboutText)
    // LinkMovementMethod makes the anchor respond to taps inside the TextView. Without it the link
    // is drawn but does nothing.
    textView.movementMethod = LinkMovementMethod.getInstance()

    progressBar = view.findViewById(R.id.progress_bar)

    view.findViewById<Button>(R.id.terms_button).apply {
      text = LegalLinks.instance.getTermsOfUseLinkText(context)
      setOnClickListener { onTermsClicked(it) }
    }

    view.findViewById<Button>(R.id.privacy_button).apply {
      text = LegalLinks.instance.getPrivacyPolicyLinkText(context)
      setOnClickListener { onPrivacyClicked(it) }
    }

    return view
  }

  /**
   * Does nothing while the controller has no activity, because the URL is read from the activity's
   * resources.
   */
  private fun onTermsClicked(view: View) {
    activity?.let {
      val url = it.getString(R.string.terms_of_use_url)
      routeToChild(WebViewController(url))
    }
  }

  private fun onPrivacyClicked(view: View) {
    activity?.let {
      val url = it.getString(R.string.privacy_policy_url)
      routeToChild(WebViewController(url))
    }
  }
}
