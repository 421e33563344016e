package browser

import android.os.Bundle
import app.auth.TokenProvider
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import units.BundleBuilder

class ForumController(args: Bundle) : BrowserController(args) {
    companion object {
        /**
         * Opens the "forum" page with the signed user params; buildUrl throws if the URL cannot be
         * built.
         */
        fun newInstance(): ForumController {
            val url = BrowserController.buildUrl("forum")
            val args = BundleBuilder(Bundle())
                    .putString(BrowserController.getUrlKey(), url)
                    .bundle
            return ForumController(args)
        }
    }

    /**
     * Shown with the nav drawer and a transparent action bar, titled "Forums".
     */
    override fun createViewModel() = ControllerParams("Forums",includeNavDrawer = true, actionBarTransparent = true)
    override fun getTitleInfo(): TokenProvider {
        return AnalyticsScreen.Forum
    }
}
