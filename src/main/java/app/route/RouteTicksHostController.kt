/*
 * Builds the host for the route ticks screen: newInstance puts the route id into the arguments,
 * and getRootController turns those arguments into the RouteTicksController it hosts.
 */
package app.route

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder
import app.controller.ImmersiveController

class RouteTicksHostController(args: Bundle) : ImmersiveController(args) {

    /**
     * Each call builds a new RouteTicksController, and nothing is cached here.
     */
    override fun getRootController(): Controller = args.let { RouteTicksController(it) }

    companion object {
        /**
         * Stored under RouteTicksController.routeIdKey; the root controller gets this same bundle.
         */
        fun newInstance(routeId: Int): RouteTicksHostController {
            val args = BundleBuilder(Bundle())
                .putInt(RouteTicksController.routeIdKey, routeId)
                .build()

            return RouteTicksHostController(args)
        }
    }
}
