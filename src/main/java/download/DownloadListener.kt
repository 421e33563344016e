/*
 * Callback that receives the chosen model's id and type.
 */
package download

import com.raltaren.android.model.ModelType

interface DownloadListener {
    fun onDownload(modelId: Int, modelType: ModelType)
}
