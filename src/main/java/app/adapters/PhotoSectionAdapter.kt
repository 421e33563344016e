/*
 * Shows a photo section as exactly two rows: a title with a photo count and a download button, and
 * a body with a horizontal nested list of the photos or an empty-state image instead. The nested
 * adapter is built on the first bind of the body row and kept in a field so replacePhotos can
 * refresh it along with this adapter. Photo taps reach the listener through the nested adapter,
 * and download taps through onDownloadClick.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.area.AreaController
import app.common.formatNumber
import app.photo.model.Photo
import com.raltaren.android.R

/**
 * photoCount is fixed at construction and drives only the download button, apart from photos.size,
 * which drives the title text and the empty state; downloadEnabled false hides the button on every
 * bind.
 */
class PhotoSectionAdapter constructor(private val listener: PhotosListener, val photos: MutableList<Photo>, private val photoCount: Int, private val downloadEnabled: Boolean = true) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Most recently created nested adapter; it stays null until the body row is first bound, and
     * until then replacePhotos refreshes only this adapter.
     */
    private var adapter: PhotosAdapter? = null

    enum class PhotosViewType(val value: Int) {
        Title(1),
        Body(2)
    }

    override fun getItemCount(): Int {
        // Row 0 is the title, row 1 holds the horizontal photo list
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            PhotosViewType.Title.value
        else
            PhotosViewType.Body.value
    }

    fun replacePhotos(newPhotos: List<Photo>) {
        // Clearing and refilling changes the list object passed to the constructor instead of
        // replacing the reference, so the caller's list changes too.
        this.photos.clear()
        this.photos.addAll(newPhotos)
        // The nested photo list reads this same list, so it is told of the change too.
        adapter?.notifyDataSetChanged()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleHolder) {
            holder.titleText.text = holder.itemView.context.resources.getQuantityString(R.plurals.photos_title, photos.size, formatNumber(photos.size))
            holder.actionButton.visibility = View.VISIBLE
            holder.actionButton.text = holder.itemView.context.resources.getString(R.string.download_photos)
            holder.actionButton.setOnClickListener { v -> onDownloadClick(v) }

            // Overrides the visibility just set: for example photoCount 0 hides the button even
            // when downloads are enabled.
            if (photoCount == 0 || !downloadEnabled)
                holder.actionButton.visibility = View.GONE
            else
                holder.actionButton.visibility = View.VISIBLE

            // Above the area photo limit the button is only tinted as disabled; it stays visible
            // and its click still reaches the listener.
            if (photoCount > AreaController.FACTORY.photoLimit())
                holder.actionButton.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.section_action_button_disabled))
            else
                holder.actionButton.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.section_action_button))

        } else if (holder is PhotosHolder) {
            // A recycled body holder already has its adapter, layout manager and divider, so this
            // setup runs once per holder and decorations are not stacked.
            if (holder.photosRecyclerView.adapter == null) {
                val linearLayoutManager = LinearLayoutManager(holder.itemView.context)
                linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                holder.photosRecyclerView.layoutManager = linearLayoutManager

                adapter = PhotosAdapter(listener, photos)
                holder.photosRecyclerView.adapter = adapter

                val itemDecoration = DividerItemDecoration(holder.itemView.context, LinearLayoutManager.HORIZONTAL)
                val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.photo_divider)
                drawable?.let {
                    itemDecoration.setDrawable(it)
                }
                holder.photosRecyclerView.addItemDecoration(itemDecoration)
            }

            if (photos.size == 0) {
                holder.emptyImageView.visibility = View.VISIBLE
                holder.photosRecyclerView.visibility = View.GONE
            } else {
                holder.emptyImageView.visibility = View.GONE
                holder.photosRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == PhotosViewType.Title.value)
            holder = TitleHolder(parent)
        else if (viewType == PhotosViewType.Body.value)
            holder = PhotosHolder(parent)
        else
            throw IllegalArgumentException("Unknown view type $viewType")

        return holder
    }

    private fun onDownloadClick(view: View) {
        listener.onDownloadRequested()
    }
}
