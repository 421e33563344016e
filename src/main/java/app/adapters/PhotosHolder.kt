package app.adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R

/**
 * Body row of PhotoSectionAdapter: a nested photo list plus an image shown instead when empty.
 */
class PhotosHolder(private val parentView: ViewGroup) : RecyclerView.ViewHolder(parentView.inflateView(R.layout.photos_item)) {

    val photosRecyclerView: RecyclerView = itemView.findViewById(R.id.photos_recycler_view)
    val emptyImageView: ImageView = itemView.findViewById(R.id.empty_image_view)
}
