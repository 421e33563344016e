/*
 * Builds the What's New screen: createViewModel gives its title and a flag, getTrackedScreen names
 * it for analytics, and onCreateView inflates the layout and wires OK to pop this controller.
 */
package app.whatsnew

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import com.raltaren.android.R

/**
 * The "What's New" message Home shows once after an update, over the content; OK closes it.
 */
class WhatsNewController : BaseController() {

    override fun createViewModel() = ControllerParams("What's New", false)

    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.WhatsNew

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because the controller returns the view and the container is
        // attached by its caller.
        val view = inflater.inflate(R.layout.controller_whats_new, container, false)
        view.findViewById<View>(R.id.whats_new_ok_button).setOnClickListener { router.popController(this) }
        return view
    }
}
