package app.valdabex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import com.raltaren.android.R

/**
 * Warns, once, that offline photos downloaded before the fix need downloading again (the photo
 * storage screen marks those areas); OK closes it.
 */
class ValdaBexWarningController : BaseController() {

    override fun createViewModel() = ControllerParams("Offline Photos", false)

    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.PhotoStorageBugAlert

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_valdabex_warning, container, false)
        view.findViewById<View>(R.id.valdabex_warning_ok_button).setOnClickListener { router.popController(this) }
        return view
    }
}
