/*
 * Opens the in-app browser on the forum endpoint: newInstance builds the parameterized forum URL
 * and stores it under the browser's URL key, and the screen reports itself to analytics as the
 * forum.
 */
package browser

import android.os.Bundle
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import units.BundleBuilder

class ForumController(args: Bundle) : BrowserController(args) {
    companion object {
        fun newInstance(): ForumController {
            // buildUrl throws when the URL can't be built, so newInstance fails with it.
            val url = BrowserController.buildUrl("forum")
            val args = BundleBuilder(Bundle())
                    .putString(BrowserController.getUrlKey(), url)
                    .build()
            return ForumController(args)
        }
    }

    /**
     * Shown with the toolbar and its close button, titled "Forums".
     */
    override fun createViewModel() = ControllerParams("Forums",showBar = true, showHome = true)
    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.Forum
    }
}
