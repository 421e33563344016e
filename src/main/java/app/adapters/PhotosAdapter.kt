/*
 * Shows a list of photos in which each row's item view is the image view. Each photo's climb-type
 * image URL is loaded through PhotoCache's Picasso instance. A tap reports the row position and
 * the whole list to PhotosListener, so the receiver knows which photo in the full list was chosen.
 * The list is fixed at construction.
 */
package app.adapters

import logging.Logger
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.common.PhotoCache
import com.raltaren.android.R
import units.ActivityType
import app.photo.model.Photo
import com.squareup.picasso.Callback

internal class PhotosAdapter(private val listener: PhotosListener, private val photos: List<Photo>) : RecyclerView.Adapter<PhotoViewHolder>() {

    override fun getItemCount(): Int {
        return photos.size
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]

        // Only the first photo gets a leading margin
        val lp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // The margin is set on every bind because holders are reused; otherwise a recycled
        // first-row holder would keep its margin at a later position.
        if (position == 0) {
            lp.leftMargin = holder.itemView.context.resources.getDimension(R.dimen.unit2).toInt()
        } else {
            lp.leftMargin = 0
        }
        holder.itemView.layoutParams = lp

        val uri = Uri.parse(photo.imageUrl(ActivityType.Climb))

        val imageView = holder.itemView as? ImageView
        if (imageView != null) {
            // Cleared first so a reused view doesn't show the previous photo while the new one
            // loads. An item view that isn't an ImageView gets no image.
            imageView.setImageBitmap(null)
            PhotoCache.picasso
                    .load(uri)
                    .into(imageView, PhotoLoadCallback(uri))
        }

        holder.itemView.setOnClickListener {
            listener.onPhotoSelected(position, photos)
        }
    }

    class PhotoLoadCallback(private val uri: Uri) : Callback {
        override fun onSuccess() {

        }

        override fun onError() {
            Logger.debug("PhotosAdapter.onBindViewHolder Picasso load failed for " + uri)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): PhotoViewHolder {
        return PhotoViewHolder(parent)
    }

}
