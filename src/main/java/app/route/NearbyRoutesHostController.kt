/*
 * Wraps NearbyRoutesController in an ImmersiveController. create stores the area and route ids,
 * and getRootController builds the inner controller from them, passing along whatever listener is
 * set at that moment.
 */
package app.route

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

class NearbyRoutesHostController(args: Bundle) : ImmersiveController(args) {

    /**
     * Must be set before getRootController runs, because only the reference held at that moment
     * reaches the inner controller.
     */
    var listener: RouteSelectListener? = null

    override fun getRootController(): Controller {
        return NearbyRoutesController.create(
                args.getInt("CONTAINING_AREA_ID"),
                args.getInt(NearbyRoutesController.routeIdKey))
                .apply { listener = this@NearbyRoutesHostController.listener }
    }

    companion object {

        fun create(areaId: Int, routeId: Int): NearbyRoutesHostController {
            return NearbyRoutesHostController(BundleBuilder(Bundle())
                    .putInt("CONTAINING_AREA_ID", areaId)
                    .putInt(NearbyRoutesController.routeIdKey, routeId)
                    .build()
            )
        }
    }
}
