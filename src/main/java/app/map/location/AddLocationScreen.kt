/*
 * Hosts the add-location map in an immersive container. newInstance packs model id, type name and
 * title under the map controller's keys, and the root controller reads that same bundle back.
 */
package app.map.location

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import units.BundleBuilder

class AddLocationScreen(args: Bundle) : ImmersiveController(args) {

    override fun getRootController(): Controller {
        return AddLocationMapController(args)
    }

    override fun updateToolbar(controller: Controller, animate: Boolean) {
        // After the base toolbar update on each call, the toolbar is repainted black.
        super.updateToolbar(controller, animate)
        view?.findViewById<View>(R.id.toolbar)?.let { toolbar ->
            toolbar.setBackgroundColor(ContextCompat.getColor(toolbar.context, R.color.black))
        }
    }

    companion object {
        fun newInstance(modelId: Int, title: String, modelType: ModelType): AddLocationScreen {
            val args = BundleBuilder(Bundle())
                    .putInt(AddLocationMapController.getModelIdKey(), modelId)
                    .putString(AddLocationMapController.getModelTypeKey(), modelType.name)
                    .putString(AddLocationMapController.getModelTitleKey(), title)
                    .build()
            return AddLocationScreen(args)
        }
    }
}
