package app.adapters

import app.photo.model.Photo

/**
 * Callback for photo list changes and download requests.
 */
interface PhotosListener {
    fun onPhotosUpdated(position: Int, photos: List<Photo>)
    /**
     * PhotoSectionAdapter calls this from the title row's download button.
     */
    fun onDownloadRequested()
}
