/*
 * Base adapter for a collapsible section of at most two rows: a title row at position 0, and a
 * body row at position 1 that exists only while expanded. Tapping the title flips expanded. Its
 * setter redraws the title and inserts or removes the body, and the item count and view types
 * follow that flag. Subclasses must create the body holder, because onCreateViewHolder here builds
 * only the title holder and throws for any other view type.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.raltaren.android.R

import app.common.inflateView

abstract class ExpandableSectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Every assignment rebinds row 0, so the separator, value and icon reflect the new state, and
     * the body row is always added or removed at position 1.
     */
    var expanded: Boolean = false
        set(value)
        {
            field = value

            if (value)
            {
                notifyItemChanged(0)
                notifyItemInserted(1)
            }
            else
            {
                notifyItemChanged(0)
                notifyItemRemoved(1)
            }
        }

    var showTopSeparator: Boolean = false
    var showBottomSeparator: Boolean = true

    enum class RowType(val code: Int)
    {
        Title(0),
        Body(1)
    }

    private fun onToggleClicked(view: View)
    {
        expanded = !expanded
    }

    override fun getItemCount(): Int = if (expanded) 2 else 1

    override fun getItemViewType(position: Int): Int =
        if (position == 1)
        {
            RowType.Body.code
        }
        else
        {
            RowType.Title.code
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is ExpandTitleHolder)
        {
            holder.itemView.setOnClickListener(this::onToggleClicked)
            // The bottom separator shows only while collapsed, because when expanded the body row
            // follows the title.
            holder.bottomSeparator.visibility = if (!expanded && showBottomSeparator) View.VISIBLE else View.INVISIBLE
            holder.topSeparator.visibility = if (showTopSeparator) View.VISIBLE else View.INVISIBLE
            holder.valueView.visibility = if (expanded) View.INVISIBLE else View.VISIBLE
            // The icon sits at 90 degrees while collapsed and at -90 degrees while expanded, so it
            // points the opposite way.
            holder.expandIcon.rotation = if (expanded) -90f else 90f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType)
        {
            RowType.Title.code -> ExpandTitleHolder(parent)
            else -> throw NotImplementedError("Must supply body view holder in subclass")
        }

    inner class ExpandTitleHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(parent.inflateView(R.layout.expand_title_row))
    {
        val titleView: TextView = itemView.findViewById(R.id.title_text_view)
        val valueView: TextView = itemView.findViewById(R.id.value_text_view)
        val bottomSeparator: View = itemView.findViewById(R.id.bottom_separator)
        val topSeparator: View = itemView.findViewById(R.id.top_separator)
        val expandIcon: View = itemView.findViewById(R.id.expand_icon)
    }
}
