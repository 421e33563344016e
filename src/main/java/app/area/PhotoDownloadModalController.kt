/*
 * Builds the photo download modal. newInstance packs the area id, photo count and title into a
 * bundle. getRootController passes that same bundle to PhotoDownloadController, which reads the
 * values back with these keys.
 */
package app.area

import android.os.Bundle

import app.controller.ImmersiveController
import com.bluelinelabs.conductor.Controller
import units.BundleBuilder

class PhotoDownloadModalController(args: Bundle) : ImmersiveController(args) {
    companion object {
        /**
         * PhotoDownloadController reads its arguments with these keys, so a renamed key there
         * would read the default value.
         */
        val KEY_NUM_PHOTOS = "NUM_PHOTOS"
        val KEY_AREA_ID = "AREA_ID"
        val KEY_TITLE = "TITLE"

        fun newInstance(areaId: Int, numPhotos: Int, title: String): PhotoDownloadModalController {
            val args = BundleBuilder(Bundle())
                    .putInt(KEY_AREA_ID, areaId)
                    .putInt(KEY_NUM_PHOTOS, numPhotos)
                    .putString(KEY_TITLE, title)
                    .build()

            return PhotoDownloadModalController(args)
        }
    }

    override fun getRootController(): Controller {
        return PhotoDownloadController(args)
    }
}
