/*
 * Opens an area navigation screen as an immersive modal. newInstance stores the area id in the
 * argument bundle, and getRootController reads it back under the same key to build the root
 * AreaNavController.
 */
package app.area

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

/**
 * The container for managing the navigation of Areas, countries, etc
 */
class AreaNavModalController(args : Bundle) : ImmersiveController(args) {

    companion object {
        val AREA_MODAL_NAV_ID = "AREA_MODAL_NAV_ID"

        fun newInstance(areaId : Int) : AreaNavModalController {
            val args = BundleBuilder(Bundle())
                .putInt(AREA_MODAL_NAV_ID, areaId)
                .build()

            return AreaNavModalController(args)
        }
    }

    override fun getRootController(): Controller {
        // Bundle.getInt returns 0 when the key is absent.
        val areaId = args.getInt(AREA_MODAL_NAV_ID)
        return AreaNavController.newInstance(areaId, false)
    }
}
