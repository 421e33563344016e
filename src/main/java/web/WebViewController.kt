package web

import android.os.Bundle
import app.auth.TrackedScreen
import app.controller.ControllerParams
import browser.BrowserController
import units.BundleBuilder

/**
 * The in-app browser on one page, for links such as the terms of use and the privacy policy.
 */
class WebViewController(args: Bundle) : BrowserController(args) {

    constructor(url: String) : this(BundleBuilder(Bundle()).putString(BrowserController.getUrlKey(), url).build())

    override fun createViewModel() = ControllerParams(null, true)

    override fun getTrackedScreen(): TrackedScreen? = null
}
