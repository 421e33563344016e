/*
 * Hosts RateRouteController in an immersive container, passing its arguments through unchanged.
 */
package app.route

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

class RateRouteScreen(args: Bundle): ImmersiveController(args) {
    override fun getRootController(): Controller = RateRouteController(args)

    companion object {
        // Stores routeId under the controller's key, so the controller can read it.
        fun newInstance(routeId: Int): RateRouteScreen {
            val args = BundleBuilder(Bundle())
                .putInt(RateRouteController.routeIdKey, routeId)
                .build()
            return RateRouteScreen(args)
        }
    }
}
