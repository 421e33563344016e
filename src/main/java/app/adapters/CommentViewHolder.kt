/*
 * Keeps the views of one comment row from comment_item: author name, avatar, comment text, star
 * rating, a rating text line and a separator under the row. CommentsAdapter fills these views and
 * shows or hides them on each bind.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R
import net.daldetra.aputils.widget.starview.StarView

class CommentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.comment_item)) {

    val parentGroup = parent

    val nameTextView: TextView = this.itemView.findViewById(R.id.name_text_view)
    val profileImageView: ImageView = this.itemView.findViewById(R.id.profile_image_view)
    val contentTextView: TextView = this.itemView.findViewById(R.id.content_text_view)
    val starView: StarView = this.itemView.findViewById(R.id.stars_view)
    val ratingTextView: TextView = this.itemView.findViewById(R.id.rating_text_view)
    val bottomSeparator: View = this.itemView.findViewById(R.id.bottom_separator)
}
