package app.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the rows of several adapters one after another, in the order they were added. Each child
 * keeps its own positions and view types; this adapter maps them and passes the children's change
 * notifications on at their offset.
 */
open class BaseRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val adapters = mutableListOf<RecyclerView.Adapter<RecyclerView.ViewHolder>>()

    /**
     * One entry per (child, child view type) pair seen so far; the index is the view type given to
     * the RecyclerView, so children may use the same view type numbers.
     */
    private val viewTypes = mutableListOf<Pair<RecyclerView.Adapter<RecyclerView.ViewHolder>, Int>>()

    @Suppress("UNCHECKED_CAST")
    fun addAdapter(adapter: RecyclerView.Adapter<*>) {
        val child = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapters.add(child)
        child.registerAdapterDataObserver(ChildObserver(child))
        notifyDataSetChanged()
    }

    private fun offsetOf(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>): Int =
        adapters.takeWhile { it !== adapter }.sumOf { it.itemCount }

    /**
     * The child showing the given position, and the position within that child.
     */
    private fun find(position: Int): Pair<RecyclerView.Adapter<RecyclerView.ViewHolder>, Int> {
        var offset = 0
        for (adapter in adapters) {
            val count = adapter.itemCount
            if (position < offset + count) {
                return Pair(adapter, position - offset)
            }
            offset += count
        }
        throw IndexOutOfBoundsException("No adapter at position $position")
    }

    override fun getItemCount(): Int = adapters.sumOf { it.itemCount }

    override fun getItemViewType(position: Int): Int {
        val (adapter, childPosition) = find(position)
        val key = Pair(adapter, adapter.getItemViewType(childPosition))
        val index = viewTypes.indexOfFirst { it.first === key.first && it.second == key.second }
        if (index >= 0) {
            return index
        }
        viewTypes.add(key)
        return viewTypes.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val (adapter, childViewType) = viewTypes[viewType]
        return adapter.onCreateViewHolder(parent, childViewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (adapter, childPosition) = find(position)
        adapter.onBindViewHolder(holder, childPosition)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val (adapter, childPosition) = find(position)
        adapter.onBindViewHolder(holder, childPosition, payloads)
    }

    private inner class ChildObserver(private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) :
        RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            notifyItemRangeChanged(offsetOf(adapter) + positionStart, itemCount)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            notifyItemRangeChanged(offsetOf(adapter) + positionStart, itemCount, payload)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            notifyItemRangeInserted(offsetOf(adapter) + positionStart, itemCount)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            notifyItemRangeRemoved(offsetOf(adapter) + positionStart, itemCount)
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            // RecyclerView moves one item at a time.
            val offset = offsetOf(adapter)
            notifyItemMoved(offset + fromPosition, offset + toPosition)
        }
    }
}
