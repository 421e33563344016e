/*
 * Shows a list of area bookmarks under one header row in a RecyclerView. setBookmarks swaps in the
 * whole list and rebinds every row. Position 0 is always the header, and position n shows
 * bookmarks[n - 1]. A tap on a bookmark row passes that bookmark's areaId to the BookmarkListener
 * given to the constructor.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.raltaren.android.R
import com.raltaren.android.model.AreaBookmark

class AreaBookmarkAdapter(private val listener: BookmarkListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface BookmarkListener {
        fun onBookmarkClicked(areaId: Int)
    }

    /**
     * getItemViewType returns these codes and onCreateViewHolder matches on them;
     * onCreateViewHolder throws for any other code.
     */
    enum class BookmarkViewType(val code: Int) {
        Header(0),
        Bookmark(1);
    }

    private var bookmarks: List<AreaBookmark> = emptyList()

    /**
     * An empty list gives 0 rows, so no header is shown on its own; otherwise the header adds one
     * row, so 3 bookmarks give 4 rows.
     */
    override fun getItemCount(): Int {
        var count = 0

        try {
            if (this.bookmarks.size > 0) {
                count = this.bookmarks.size + 1
            }
        } catch (e: Exception) {
        }

        return count
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) BookmarkViewType.Header.code else BookmarkViewType.Bookmark.code
    }

    fun setBookmarks(value: List<AreaBookmark>) {
        this.bookmarks = value
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is AreaBookmarkViewHolder) {
            var model: AreaBookmark? = null

            try {
                // Row 0 is the header, so the row index is shifted down by one.
                model = this.bookmarks[i - 1]
            } catch (e: Exception) {
            }

            if (model != null) {
                holder.bind(model)

                // areaId is read once here, so the click reports the bookmark this row was bound
                // to.
                val clickAreaId = model.areaId
                holder.itemView.setOnClickListener { listener.onBookmarkClicked(clickAreaId) }
            }

            // Only the last row shows its separator, and every other bind hides it again, so
            // recycled holders do not keep it.
            holder.separator.visibility = if (i == this.itemCount - 1) View.VISIBLE else View.GONE
        } else if (holder is BookmarkHeaderHolder) {
            holder.titleView.text = holder.itemView.resources.getText(R.string.home_bookmark_title)

            val lp = holder.titleView.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        when (i) {
            BookmarkViewType.Header.code -> return BookmarkHeaderHolder(parent)
            BookmarkViewType.Bookmark.code -> return AreaBookmarkViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown viewType $i")
        }
    }
}
