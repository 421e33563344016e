/*
 * Displays ticks with the comment row layout, reusing CommentsAdapter's binding and then replacing
 * the content text with a tick summary. The summary joins the date, a laps or pitches count and
 * the style text with a bullet separator, then adds the tick's own note on a new line. setTicks
 * replaces both this adapter's list and the parent's comments list so that the item count,
 * getComment and the last-row check all read the same data.
 */
package app.adapters

import android.view.View.GONE
import android.view.View.VISIBLE
import app.common.createDisplayDateFormat
import app.common.formatNumber
import com.raltaren.android.R
import com.raltaren.android.model.CommentRepresentable
import com.raltaren.android.model.TickRepresentable
import net.daldetra.aputils.utils.AppLinkProcessor

class TickAdapter(private var ticks: List<TickRepresentable>,
                  private var showLaps: Boolean,
                  processor: AppLinkProcessor?) : CommentsAdapter(ticks, processor) {

    private val displayDateFormat = createDisplayDateFormat()

    override fun getItemCount(): Int {
        // No header or footer rows: the count is exactly the number of ticks.
        return ticks.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every position uses the comment view type, so all rows are created as CommentViewHolder.
        return CommentsAdapter.CommentViewType.Comment.value
    }

    override fun getComment(position: Int): CommentRepresentable {
        return ticks[position]
    }

    fun setTicks(ticks: List<TickRepresentable>, showLaps: Boolean) {
        this.ticks = ticks
        // The parent's comments must match ticks, since the separator check below reads
        // comments.size.
        comments = ticks
        this.showLaps = showLaps
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // The parent binds first, and the content text it sets is then overwritten below.
        super.onBindViewHolder(holder, position)

        if (holder is CommentViewHolder) {
            val tick = ticks[position]
            val parts = ArrayList<String>()

            parts.add(displayDateFormat.format(tick.parseDate()))

            // In laps mode a single pitch adds nothing and 3 pitches adds a laps string for 3;
            // otherwise any count above zero adds a pitches plural, so pitches = 1 gives the
            // singular form.
            if (showLaps) {
                if (tick.pitches > 1)
                    parts.add(holder.itemView.context.resources.getString(R.string.tick_laps, formatNumber(tick.pitches)))
            } else {
                if (tick.pitches > 0)
                    parts.add(holder.itemView.context.resources.getQuantityString(R.plurals.tick_pitches, tick.pitches, formatNumber(tick.pitches)))
            }

            val primary = tick.styleText(holder.itemView.context)
            val secondary = tick.leadStyleText(holder.itemView.context)

            // The lead style is shown only together with a non-empty primary style, as in "primary
            // - secondary"; a secondary style alone is dropped.
            if (!primary.isNullOrEmpty()) {
                if (!secondary.isNullOrEmpty())
                    parts.add("$primary - $secondary")
                else
                    parts.add(primary)
            }

            // The parts are joined by bullet_sep with a space on each side, so a tick with only a
            // date shows just the date.
            val text = StringBuilder(parts.joinToString(separator = " ${holder.itemView.context.getString(R.string.bullet_sep)} "))

            if (tick.text.isNotEmpty())
                text.append("\n").append(tick.text)

            holder.contentTextView.text = text.toString()
            // The last row hides its separator, so there is no line under the final tick.
            holder.bottomSeparator.visibility = if (position == comments.size - 1) GONE else VISIBLE
        }
    }
}
