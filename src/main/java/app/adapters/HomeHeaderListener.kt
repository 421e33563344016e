package app.adapters

import com.raltaren.android.widget.SearchSlideShowView

interface HomeHeaderListener {
    fun onMapsClicked()
    fun onPhotosClicked()
    fun onLogbookClicked()
    fun onSignInClicked()
    fun onSearchRequested()
    /**
     * Receives the photo the slide show is currently showing when its caption is tapped.
     */
    fun onSlideShowPhotoSelected(photo: SearchSlideShowView.SlideShowPhoto?)
}
