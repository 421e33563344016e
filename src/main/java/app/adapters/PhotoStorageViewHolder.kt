/*
 * Row for one area's stored photos: it shows the location chain, the download date and the photo
 * count with its size. Taps on the title or detail go to showAreaHandler, and the two buttons go
 * to the update and delete handlers. The area's UpdateStatus decides whether the spinner and
 * buttons are visible. Handlers and the date format come from the constructor, so each bind only
 * rewires the listeners to the new area.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R
import java.text.DateFormat

class PhotoStorageViewHolder(parent: ViewGroup,
                             private val displayDateFormat: DateFormat,
                             private val showAreaHandler: (area: PhotoAreaStorage) -> Unit,
                             private val updateHandler: (area: PhotoAreaStorage) -> Unit,
                             private val deleteHandler: (area: PhotoAreaStorage) -> Unit)
      : RecyclerView.ViewHolder(parent.inflateView(R.layout.photo_storage_row)) {
  private val titleView: TextView = itemView.findViewById(R.id.title_text_view)
  private val detailView: TextView = itemView.findViewById(R.id.detail_text_view)
  private val updateButton: ImageView = itemView.findViewById(R.id.update_button)
  private val deleteButton: ImageView = itemView.findViewById(R.id.delete_button)
  private val progressImage: ImageView = itemView.findViewById(R.id.progress_image)

  /**
   * Loaded once per holder and repeated indefinitely with linear timing, so the spinner turns at a
   * steady rate while the status is Loading.
   */
  private val spinAnimation: Animation = AnimationUtils.loadAnimation(itemView.context, R.drawable.progress_dark).apply {
    repeatCount = Animation.INFINITE
    interpolator = LinearInterpolator()
  }

  fun bind(area: PhotoAreaStorage) {
    titleView.text = area.locationChainString
    val date = area.downloadPhotosDate
    // With no date the prefix is empty, leaving only the storage text.
    val dateString = if (date == null) "" else itemView.context.getString(R.string.photo_storage_detail, displayDateFormat.format(date))
    // Counts half the URL list, so 10 URLs give 5 photos.
    val visiblePhotos = area.imageUrls.size / 2
    // Uses integer division in decimal megabytes, so 2,500,000 bytes shows as 2MB; a null size
    // drops the whole storage part.
    val storage = area.totalPhotoSizeBytes?.let { size -> " $visiblePhotos photos ${size / 1000 / 1000}MB" } ?: ""
    detailView.text = dateString + storage

    titleView.setOnClickListener { showAreaHandler(area) }
    detailView.setOnClickListener { showAreaHandler(area) }
    updateButton.setOnClickListener { updateHandler(area) }
    deleteButton.setOnClickListener { deleteHandler(area) }

    // Each branch sets the visibility of the spinner, the update button and the delete button, so
    // a recycled row keeps no visibility left over from an earlier status.
    when(area.status) {
      UpdateStatus.Default -> {
        progressImage.visibility = View.GONE
        updateButton.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
      }
      UpdateStatus.UpdateAvailable -> {
        progressImage.visibility = View.GONE
        updateButton.visibility = View.VISIBLE
        deleteButton.visibility = View.VISIBLE
      }
      UpdateStatus.EarlierAncestor -> {
        progressImage.visibility = View.GONE
        updateButton.visibility = View.GONE
        deleteButton.visibility = View.GONE
      }
      UpdateStatus.EarlierAncestorUpdateAvailable -> {
        progressImage.visibility = View.GONE
        updateButton.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
      }
      UpdateStatus.PackageUpdateBug -> {
        // Replaces the date and storage text set above.
        detailView.setText(R.string.photo_storage_detail_bug)
        progressImage.visibility = View.GONE
        updateButton.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
      }
      UpdateStatus.Loading -> {
        progressImage.visibility = View.VISIBLE
        progressImage.startAnimation(spinAnimation)
        updateButton.visibility = View.GONE
        deleteButton.visibility = View.GONE
      }
    }
  }
}
