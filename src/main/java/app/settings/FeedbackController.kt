/*
 * Feedback screen with two active buttons: rate the app and send feedback. Each builds an
 * ACTION_VIEW intent for an external URL, starts it, and then logs an analytics event. The survey
 * title and button are hidden as soon as the view is created.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import analytics.AnalyticsEvents
import browser.BrowserController
import com.raltaren.android.R
import units.ProjectApp

class FeedbackController: BaseController() {

  override fun createViewModel(): ControllerParams = ControllerParams("Your Voice Matters", true, false)
  override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.RateApp

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflater.inflate(R.layout.controller_feedback, container, false)

    view.findViewById<View>(R.id.rate_button).setOnClickListener { onRateAppClicked(it) }

    // GONE removes the survey views from layout entirely, so they leave no empty space.
    view.findViewById<View>(R.id.survey_title).visibility = View.GONE
    view.findViewById<View>(R.id.survey_button).visibility = View.GONE

    view.findViewById<View>(R.id.feedback_button).setOnClickListener { onFeedbackClicked(it) }

    return view
  }

  private fun onRateAppClicked(view: View) {
    val url = ProjectApp.RaltaRen.getPlayStoreUrl()
    // ACTION_VIEW lets the system pick the app that handles the store URL. The analytics event is
    // logged only after startActivity returns.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    startActivity(intent)

    AnalyticsEvents.tappedRateApp()
  }

  private fun onFeedbackClicked(view: View) {
    val intent = Intent(Intent.ACTION_VIEW)
    // This single parameter pair is passed to buildUrl together with the contact-us path to form
    // the page opened in the browser.
    val params = mapOf("regarding" to "Mobile App")
    intent.data = Uri.parse(BrowserController.buildUrl("contact-us", params))
    startActivity(intent)

    AnalyticsEvents.tappedHelpCenter()
  }
}
