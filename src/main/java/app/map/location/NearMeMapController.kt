/*
 * Map screen titled Near Me. Each time its view binds, it prepares the map's location layer and
 * keeps the map centred on the user, but it asks for the user's position only once per controller
 * instance.
 */
package app.map.location

import android.view.View
import app.auth.TrackedScreen
import app.controller.ControllerParams
import app.core.AnalyticsScreen

class NearMeMapController :
    MapController() {
    override fun createViewModel(): ControllerParams {
        return ControllerParams("Near Me", true)
    }
    /**
     * Keeps locateUser from running again when the view is rebound to this same instance.
     */
    private var initialized = false
    override fun onViewBound(view: View) {
        super.onViewBound(view)
        mapView?.initMapLocation()
        if (!initialized) {
            locateUser(false)
            initialized = true
        }
        mapView?.centeredOnLocation = true
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return AnalyticsScreen.NearMe
    }
}
