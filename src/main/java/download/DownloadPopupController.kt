/*
 * Hosts AreaDownloadPopup as the root of an immersive controller and defines the bundle keys that
 * both classes share. newInstance puts the package id, the model id and the model type's name into
 * a bundle, and the popup reads them back with the same keys. The listener is handed to the popup
 * only when getRootController builds it, so setListener has to be called before then.
 */
package download

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.raltaren.android.model.ModelType
import app.controller.ImmersiveController
import units.BundleBuilder

class DownloadPopupController(args: Bundle) : ImmersiveController(args) {

    private var listener: DownloadListener? = null

    override fun getRootController(): Controller {
        val popup = AreaDownloadPopup(args)
        popup.setListener(listener)
        return popup
    }

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    companion object {

        /**
         * Exposed through the getters below, which AreaDownloadPopup reads when it parses the
         * bundle.
         */
        private val KEY_PACKAGE_ID = "PACKAGE_ID"

        val packageIdKey: String
            get() = KEY_PACKAGE_ID

        private val KEY_MODEL_ID = "MODEL_ID"

        val modelIdKey: String
            get() = KEY_MODEL_ID


        private val KEY_MODEL_TYPE = "MODEL_TYPE"

        val modelTypeKey: String
            get() = KEY_MODEL_TYPE

        fun newInstance(packageId: Int, modelId: Int, modelType: ModelType): DownloadPopupController {
            val bundle = BundleBuilder(Bundle())
                .putInt(packageIdKey, packageId)
                .putInt(modelIdKey, modelId)
                .putString(modelTypeKey, modelType.name)
                .build()
            return DownloadPopupController(bundle)
        }
    }
}
