/*
 * Shows the map for a single area with a fixed title and its own analytics screen.
 */
package app.map.location

import android.os.Bundle
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen

class AreaMapController(args: Bundle) : MapController(args) {

    override fun getTrackedScreen(): TrackedScreen {
        return AnalyticsScreen.AreaMap
    }

    override fun createViewModel(): ControllerParams {
        return ControllerParams(
                title = "Area Map",
                showBar = true)
    }

    companion object {
        /**
         * Builds a controller for the area with the given id.
         */
        fun newInstance(areaId: Int): AreaMapController {
            // The arguments come from MapController.createAreaArgs rather than a bundle built here.
            return AreaMapController(MapController.createAreaArgs(areaId))
        }
    }
}
