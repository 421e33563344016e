/*
 * Wraps an area filter screen in an immersive host. The area id and sync type go into the
 * arguments bundle, and the host passes that same bundle to its root AreaNavFilterController. Call
 * setListener before the root is built, because getRootController copies whatever listener is set
 * at that moment.
 */
package app.login

import android.os.Bundle
import app.adapters.ItemListener
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.model.UserSyncType
import units.BundleBuilder

class AreaFilterSelectionController(args: Bundle) : ImmersiveController(args) {
    private var listener: ItemListener? = null
    
    override fun getRootController(): Controller {
        val controller = AreaNavFilterController(args)
        // Copies the current reference. A later setListener call does not reach a root controller
        // that already exists.
        controller.listener = listener
        
        return controller
    }
    
    fun setListener(listener: ItemListener?) {
        this.listener = listener
    }
    
    companion object FACTORY {
        private const val AREA_ID_KEY = "AREA_ID"
        private const val USER_SYNC_TYPE_KEY = "USER_SYNC_TYPE"
        
        /**
         * The keys are exposed so other code can read the same bundle entries that create writes.
         */
        val areaIdKey: String get() = AREA_ID_KEY
        val userSyncTypeKey: String get() = USER_SYNC_TYPE_KEY
        
        fun create(areaId: Int, type: UserSyncType) : AreaFilterSelectionController {
            
            val bundle = BundleBuilder(Bundle())
                    .putString(userSyncTypeKey, type.name)
                    .putInt(areaIdKey, areaId)
                    .build()
            
            return AreaFilterSelectionController(bundle)
        }
    }
}
