/*
 * Immersive host whose root is a SortOptionsController. The factory puts the show-custom flag and
 * the selected option's name into the bundle that the root reads. The listener is handed over when
 * the root is built, so set it first.
 */
package app.login

import android.os.Bundle
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

class SortSelectionController(args: Bundle) : ImmersiveController(args) {
    
    private var listener: SortSelectionListener? = null
    
    override fun getRootController(): Controller {
        val controller = SortOptionsController(args)
        // Passes the reference held now, and later setListener calls do not update an existing
        // root.
        controller.setListener(listener)
        
        return controller
    }
    
    fun setListener(listener: SortSelectionListener?) {
        this.listener = listener
    }
    
    companion object FACTORY {
        
        private const val SHOW_CUSTOM_KEY = "SHOW_CUSTOM"
        private const val SELECTED_NAME_KEY = "SELECTED_NAME"
        
        val selectedNameKey: String get() = SELECTED_NAME_KEY
        val showCustomKey: String get() = SHOW_CUSTOM_KEY
    
        fun create(showCustom: Boolean, selectedOption: SortOption) : SortSelectionController {
            val bundle = BundleBuilder(Bundle())
                .putBoolean(showCustomKey, showCustom)
                .putString(selectedNameKey, selectedOption.name)
            .build()

            return SortSelectionController(bundle)
        }
    }
}
