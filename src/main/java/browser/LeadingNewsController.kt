package browser

import android.os.Bundle
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import units.BundleBuilder

/**
 * Controller for in-app browsing of leading news
 */
class LeadingNewsController(args: Bundle) : BrowserController(args) {
    companion object {
        /**
         * Opens the "mobile-app-news" page with the signed user params; buildUrl throws if the URL
         * cannot be built.
         */
        fun newInstance() : LeadingNewsController {
            val url = BrowserController.buildUrl("mobile-app-news")
            val args = BundleBuilder(Bundle())
                    .putString(BrowserController.getUrlKey(), url)
                    .build()
            return LeadingNewsController(args)
        }
    }

    /**
     * Uses the same toolbar and close button as the forum, titled "Leading News".
     */
    override fun createViewModel() = ControllerParams("Leading News",showBar = true, showHome = true)
    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.LeadingNews
    }



}
