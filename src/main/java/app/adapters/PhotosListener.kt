package app.adapters

import app.photo.model.Photo

/**
 * Callback for a tapped photo of the list (its position among photos) and for download requests.
 */
interface PhotosListener {
    fun onPhotoSelected(position: Int, photos: List<Photo>)
    /**
     * PhotoSectionAdapter calls this from the title row's download button.
     */
    fun onDownloadRequested()
}
