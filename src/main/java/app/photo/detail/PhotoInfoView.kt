/*
 * Holds shared display logic for a photo info area. PhotoInfoViews works only through the optional
 * views an implementer exposes, so a null view is simply skipped. bindPhoto fills the title, owner
 * and rating views for a photo and resets the user rating. toggleInfoPanel swaps between the
 * expandable panel and the info view with a short fade, and finishes the swap only when the fade
 * ends.
 */
package app.photo.detail

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.photo.model.Owner
import app.photo.model.Photo
import app.photo.model.RatedPhoto
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView
import com.raltaren.android.R

interface PhotoInfoView : ExpandablePanel.OnExpandListener, StarView.RatingChangedListener {
    // optional
    val ownerImage: ImageView?
    val expandablePanel: ExpandablePanel?
    val titleView: TextView?
    val ratingBar: StarView?
    val ratingCountView: TextView?
    val infoView: View?
    val actionButton: Button?
    val userRatingBar: StarView?
    val handleView: View?

    fun setOwner(owner: Owner?)


    fun toggleInfoPanel()

    object PhotoInfoViews {

        // Handle visibility picks the direction. A visible handle fades out over 250 ms, and then
        // the info view replaces the panel. Otherwise the info view fades out and the panel
        // returns. The view about to appear has its alpha reset to 1 first, because the previous
        // toggle left it at 0.
        fun toggleInfoPanel(c: PhotoInfoView) {
            if (c.handleView?.visibility == View.VISIBLE) {
                c.infoView?.alpha = 1f
                c.actionButton?.text = c.actionButton?.context?.getString(R.string.hideInfo)
                c.handleView?.animate()?.alpha(0f)?.setDuration(250)?.withEndAction { showInfo(c) }
            } else {
                hideInfo(c)
            }
        }

        private fun hideInfo(c: PhotoInfoView) {
            c.handleView?.alpha = 1f
            c.actionButton?.text = c.actionButton?.context?.getString(R.string.showInfo)
            c.infoView?.animate()?.alpha(0f)?.setDuration(250)?.withEndAction { showPanel(c) }
        }

        private fun showInfo(c: PhotoInfoView) {
            c.expandablePanel?.visibility = View.GONE
            c.infoView?.visibility = View.VISIBLE
        }

        private fun showPanel(c: PhotoInfoView) {
            c.expandablePanel?.visibility = View.VISIBLE
            c.infoView?.visibility = View.GONE
        }

        fun bindPhoto(c: PhotoInfoView, photo: Photo) {
            c.ownerImage?.setImageResource(R.drawable.photoPlaceholder)
            c.setOwner(photo.owner)

            // A null title becomes empty. For title A, description B and owner name C, the result
            // is A, a line break, then "B - C".
            var title = "${photo.title ?: ""}"
            if (photo.description?.isNotEmpty() == true) {
                title += "\n${photo.description}"
            }

            photo.owner?.apply {
                if (this.name?.isNotEmpty() == true) {
                    title += " - ${this.name}"
                }
            }

            c.titleView?.text = title
            c.expandablePanel?.setExpandedAndRelayout(false)
            c.expandablePanel?.expandListener = c

            (photo as? RatedPhoto)?.let {
                c.ratingBar?.visibility = View.VISIBLE
                c.ratingBar?.rating = it.rating

                // A count of 12 shows as "(12)", while zero or less clears the text.
                c.ratingCountView?.text =
                    it.ratingCount.takeIf { it > 0 }?.let { "($it)" }

            } ?: run {
                c.ratingBar?.visibility = View.GONE
                c.ratingCountView?.text = null
            }

            // A gone handle sends toggleInfoPanel down its hide branch, so binding a new photo
            // brings the panel back.
            if (c.handleView?.visibility == View.GONE) {
                c.toggleInfoPanel()
            }

            c.userRatingBar?.rating = 0f
            c.userRatingBar?.ratingChangedListener = c

            c.ratingBar?.ratingStyle = StarView.RatingStyle.Community
        }
    }
}
