package app.map.location

import android.os.Bundle
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen

class TrailMapController(args: Bundle) :
    MapController(args) {
    override fun createViewModel(): ControllerParams {
        return ControllerParams("Trail Map", true)
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return AnalyticsScreen.TrailMap

    }

    companion object Factory {
        /**
         * Wraps id in the argument Bundle via MapController.createTrailArgs; this class keeps no id of
         * its own.
         */
        fun create(id: Int): TrailMapController {
            return TrailMapController(
                MapController.createTrailArgs(id)
            )
        }
    }
}
