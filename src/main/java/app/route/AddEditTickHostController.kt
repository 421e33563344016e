/*
 * Hosts the add/edit tick screen inside an ImmersiveController. newInstance packs the route id,
 * and the tick id only when one is given, into a Bundle, and getRootController hands that same
 * Bundle to AddEditTickController.
 */
package app.route

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

class AddEditTickHostController(args: Bundle) : ImmersiveController(args) {
    override fun getRootController(): Controller {
        return AddEditTickController(args)
    }

    companion object {
        fun newInstance(routeId: Int, tickId: String?): AddEditTickHostController {
            return AddEditTickHostController(BundleBuilder(Bundle())
                    .putInt(AddEditTickController.getRouteIdKey(), routeId)
                    .also {
                        // A null tickId leaves the key absent rather than storing anything under
                        // it.
                        tickId?.let { id -> it.putString(AddEditTickController.getTickIdKey(), id) }
                    }.build()
            )
        }
    }
}
