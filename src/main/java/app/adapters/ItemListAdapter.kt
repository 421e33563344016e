/*
 * Lists the visible nodes of a NavTree in a RecyclerView, one AreaNavViewHolder per node.
 * updateItemSet swaps in a whole tree and redraws every row. Row count, ids and bound nodes all
 * come from the tree's visible-item methods, so the list shows exactly what that tree reports as
 * visible. A tap on the row, its expand button or its view-area button ends in the same
 * listener.onItemSelected call.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.area.NavTree
import app.area.TreeNode

open class ItemListAdapter(
        open val listener: ItemListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until updateItemSet runs, and while it is null the list has zero rows. Only
     * updateItemSet can change it.
     */
    var itemSet: NavTree? = null
        private set

    /**
     * Passed to each row's bind. Setting it does not redraw rows by itself, so a notify call or
     * updateItemSet is needed before it shows.
     */
    var highlightedId: Int? = null

    init {
        // Stable ids let RecyclerView match rows across the full redraw that notifyDataSetChanged
        // causes.
        setHasStableIds(true)
    }

    fun updateItemSet(newItemSet: NavTree) {
        itemSet = newItemSet
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // Uses the node's id as the row id. When the tree is missing or has no node at that
        // position, the id is 0, so all such rows share id 0.
        return itemSet?.getVisibleItemAt(position)?.id?.toLong() ?: 0L
    }

    override fun getItemCount(): Int {
        return itemSet?.totalVisibleCount() ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AreaNavViewHolder) {
            val item = itemSet?.getVisibleItemAt(position)

            // If there is no node at this position, the holder keeps whatever it showed before.
            item?.let {
                holder.bind(item, highlightedId)
                holder.itemView.setOnClickListener { v -> onItemClick(item, v) }
                holder.expandButton.setOnClickListener { v -> onExpandClick(item, v) }
                holder.viewAreaButton.setOnClickListener { v -> onViewAreaClick(item, v) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AreaNavViewHolder(parent)
    }

    private fun onItemClick(item: TreeNode, v: View) {
        listener.onItemSelected(item)
    }

    private fun onExpandClick(item: TreeNode, v: View) {
        listener.onItemSelected(item)
    }

    private fun onViewAreaClick(item: TreeNode, v: View) {
        listener.onItemSelected(item)
    }
}
