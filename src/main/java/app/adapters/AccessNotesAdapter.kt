/*
 * Shows access notes as expandable rows, each bound to an AccessIssueHolder. Binding fills the
 * note and details text, restores the row's expanded state from positions kept in the adapter, and
 * sets the row margins. Creating a holder hands the link processor to the content view when that
 * view is a LinkTextView.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.dpToPx
import com.raltaren.android.R
import com.raltaren.android.model.AccessNote
import io.realm.RealmList
import net.daldetra.aputils.utils.AppLinkProcessor
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.LinkTextView

class AccessNotesAdapter(private val accessIssues: RealmList<AccessNote>, private val linkProcessor: AppLinkProcessor?) :
        RecyclerView.Adapter<AccessIssueHolder>() {

    /**
     * Positions of rows the user has expanded. Holders are recycled, so this state lives in the
     * adapter and is reapplied on every bind.
     */
    val expandedPositions = mutableSetOf<Int>()

    override fun getItemCount(): Int = accessIssues.size

    override fun onBindViewHolder(holder: AccessIssueHolder, position: Int) {
        val accessIssue = accessIssues[position]

        val textView = holder.contentView
        textView.text = accessIssue?.details
        holder.titleView.text = accessIssue?.note

        // Only an ExpandablePanel root takes part in expansion. For any other layout root, the
        // expand listener and the state restore are skipped.
        val panel = holder.itemView as? ExpandablePanel
        panel?.expandListener = object : ExpandablePanel.OnExpandListener {
            override fun onOverflowChanged(overflow: Boolean) {

            }

            override fun onCollapse(handle: View, content: View) {
                expandedPositions.remove(position)
                holder.expandImage.setImageResource(R.drawable.arrow_right)
            }

            override fun onExpand(handle: View, content: View) {
                expandedPositions.add(position)
                holder.expandImage.setImageResource(R.drawable.arrow_down)
            }

        }
        panel?.setExpandedAndRelayout(expandedPositions.contains(position))

        val layoutParams = holder.itemView.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val topMargin = 8.dpToPx()
            // Every row gets an 8 dp top margin, and only the last row also gets 8 dp at the
            // bottom. For example, with 3 items only position 2 does.
            val bottomMargin = if (position == itemCount - 1) 8.dpToPx() else 0
            layoutParams.topMargin = topMargin
            layoutParams.bottomMargin = bottomMargin
            // Reassigned so the view picks up the changed margins.
            holder.itemView.layoutParams = layoutParams
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessIssueHolder {
        val viewHolder = AccessIssueHolder(parent)
        (viewHolder.contentView as? LinkTextView)?.appLinkProcessor = linkProcessor
        return viewHolder
    }

}
