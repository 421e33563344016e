/*
 * Lists comments under a single title row. Position 0 is a TitleHolder showing the comment count,
 * and each later position p shows comment p - 1 in a CommentViewHolder. getItemViewType picks the
 * row kind from the position, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * resets every view it touches because holders are reused. Avatars load through PhotoCache's
 * Picasso instance, and CommentLoadCallback only logs failures. getComment is open, so a subclass
 * can change where each position's comment comes from.
 */
package app.adapters

import logging.Logger
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.common.createDisplayDateFormat
import app.common.PhotoCache
import app.common.formatNumber
import com.raltaren.android.R
import com.raltaren.android.model.CommentRepresentable
import com.raltaren.android.model.RouteRateable
import com.raltaren.android.model.joinRatings
import net.daldetra.aputils.utils.AppLinkProcessor
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.LinkTextView
import app.photo.model.RatedPhoto
import com.squareup.picasso.Callback
import java.text.DateFormat

open class CommentsAdapter(var comments: List<CommentRepresentable>, private val linkProcessor: AppLinkProcessor?) : RecyclerView.Adapter<ViewHolder>() {

    private val dateFormat: DateFormat

    /**
     * The enum values are the raw view type ints that RecyclerView passes back to
     * onCreateViewHolder.
     */
    enum class CommentViewType(val value: Int) {
        Title(0),
        Comment(1)
    }

    init {
        dateFormat = createDisplayDateFormat()
    }

    override fun getItemCount(): Int {
        // The extra row is the title, so an empty list still gives one row, and the title shows a
        // count of zero.
        return comments.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        if (viewType == CommentViewType.Title.value) {
            holder = TitleHolder(parent)
        } else if (viewType == CommentViewType.Comment.value) {
            holder = CommentViewHolder(parent)
        } else {
            // Only reached if getItemViewType returns a value outside the enum.
            throw IllegalArgumentException("Unknown view type $viewType")
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            CommentViewType.Title.value
        else
            CommentViewType.Comment.value
    }

    open fun getComment(position: Int): CommentRepresentable {
        // Shifts by one to skip the title row, so position 1 maps to comments[0]; position 0 would
        // index -1 and throw.
        return comments[position - 1]
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is TitleHolder) {
            holder.titleText.text = holder.itemView.context.resources.getString(R.string.comments_title, formatNumber(comments.size))
        } else if (holder is CommentViewHolder) {
            (holder.itemView as? ExpandablePanel)?.setExpandedAndRelayout(false)

            val comment = getComment(position)

            // Records whether Picasso was asked to load an avatar. If not, the default picture is
            // set directly below, replacing whatever a reused holder showed before.
            var foundImage = false

            val user = comment.user
            if (user != null) {

                holder.nameTextView.text = user.name
                val url = user.avatar
                if (url != null && url.isNotEmpty()) {
                    // The cache's missing-image URL is treated like having no avatar, so no load
                    // is started for it.
                    if (PhotoCache.getMissingImageUrl() == url) {
                        foundImage = false
                    } else {

                        try {
                            val uri = Uri.parse(url)
                            PhotoCache.picasso.load(uri)
                                    .placeholder(R.drawable.profpic_male_default)
                                    .into(holder.profileImageView, CommentLoadCallback(uri))
                        } catch (e: Exception) {
                            Logger.error(e)
                        }

                        foundImage = true
                    }
                }
            }

            if (!foundImage) {
                holder.profileImageView.setImageResource(R.drawable.profpic_male_default)
            }

            // The text and its formatted date are joined into one string, for example "Great climb
            // - " followed by the date.
            val commentDate = comment.parseDate()

            "${comment.text} - ${dateFormat.format(commentDate)}"
                    .apply {
                        holder.contentTextView.text = this
                    }

            if (holder.contentTextView is LinkTextView) {
                holder.contentTextView.appLinkProcessor = linkProcessor
            }

            // Comments occupy positions 1 to comments.size, so with 3 comments, position 3 is the
            // last row and it hides its separator.
            if (position == comments.size) {
                // Last comment, hide separator which isn't needed
                holder.bottomSeparator.visibility = View.GONE
            } else {
                holder.bottomSeparator.visibility = View.VISIBLE
            }

            // Stars appear only for RatedPhoto comments; other comments hide the view so a reused
            // row shows no stars.
            if (comment is RatedPhoto) {
                holder.starView.rating = comment.rating
                holder.starView.visibility = View.VISIBLE
            } else {
                holder.starView.visibility = View.GONE
            }

            val routeComment = comment as? RouteRateable
            // Joins the route's ratings and summary with a space, dropping whichever is null. A
            // comment that isn't RouteRateable gives two nulls, so the text is empty and the view
            // is hidden.
            val ratingText = listOf(routeComment?.joinRatings(), routeComment?.summary).filterNotNull().joinToString(" ")
            if (ratingText.isNotEmpty()) {
                holder.ratingTextView.text = ratingText
                holder.ratingTextView.visibility = View.VISIBLE
            } else {
                holder.ratingTextView.text = null
                holder.ratingTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Picasso callback that only logs the URI when a load fails; success needs no action.
     */
    class CommentLoadCallback(private val uri: Uri) : Callback {
        override fun onSuccess() {

        }

        override fun onError() {
            Logger.debug("CommentsAdapter Picasso load failed for "+uri)
        }
    }
}
