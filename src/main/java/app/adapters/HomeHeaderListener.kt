/*
 * Receives the home header's clicks; the selected slide-show photo may be null.
 */
package app.adapters

import com.raltaren.android.widget.SearchSlideShowView

interface HomeHeaderListener {
    fun onForumClicked()
    fun onProfileClicked()
    fun onNearMeMapClicked()
    fun onNewsClicked()
    fun onSearchRequested()
    fun onSlideShowPhotoSelected(photo: SearchSlideShowView.SlideShowPhoto?)
}
