package app.route

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder
import app.controller.ImmersiveController

class RatingController(args: Bundle) : ImmersiveController(args) {

    /**
     * Builds a new controller on every access.
     */
    override fun getRootController(): Controller = args.let { RouteTicksController(it) }

    companion object {
        /**
         * Stored under RouteTicksController.routeIdKey; the root controller gets this same bundle.
         */
        fun newInstance(temporaryRating: Int): RatingController {
            val args = BundleBuilder(Bundle())
                .putInt(RouteTicksController.routeIdKey, temporaryRating)
                .build()

            return RatingController(args)
        }
    }
}
