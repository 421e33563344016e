/*
 * Extends the comment list with a way to open the route's ticks. With no comments, a ticks-button
 * row is shown. Otherwise the title row's action button is made visible and relabelled to do the
 * same. Both paths report to the ViewTicksListener.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.inflateView
import com.raltaren.android.R
import com.raltaren.android.model.CommentRepresentable
import net.daldetra.aputils.utils.AppLinkProcessor

class CommentListAdapter(private val listener: ViewTicksListener, comments: List<CommentRepresentable>, linkProcessor: AppLinkProcessor?) :
        CommentsAdapter(comments, linkProcessor) {

    /**
     * With no comments, every position maps to the ticks-button type; otherwise the base class
     * picks the type.
     */
    override fun getItemViewType(position: Int): Int =
        if (comments.size == 0) ticksViewType else super.getItemViewType(position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TicksButtonHolder) {
            holder.button.setOnClickListener {
                listener.onViewTicks()
            }
        } else {
            super.onBindViewHolder(holder, position)
            // Title rows are filled by the base bind; only their action button is changed here.
            if (holder is TitleHolder) {
                holder.actionButton.visibility = View.VISIBLE
                holder.actionButton.text = holder.itemView.context.getString(R.string.route_view_ticks)
                holder.actionButton.setOnClickListener {
                    listener.onViewTicks()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ticksViewType -> (TicksButtonHolder(parent))
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    companion object {
        /**
         * Must differ from the base class's view types, since onCreateViewHolder checks it before
         * delegating.
         */
        private val ticksViewType = 101
    }

    inner class TicksButtonHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            parent.inflateView(R.layout.route_view_ticks_item)) {
        val button: View = itemView.findViewById(R.id.view_ticks_button)
    }
}
