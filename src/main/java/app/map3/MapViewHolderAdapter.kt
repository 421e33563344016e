/*
 * Drives the lifecycle of map views inside recycler rows. A map is created along with its holder,
 * resumed and paused as its row attaches to and detaches from the window, and every tracked map is
 * paused and destroyed when the adapter leaves its RecyclerView.
 */
package app.map3

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BaseRecyclerAdapter

class MapViewHolderAdapter : BaseRecyclerAdapter() {
    /**
     * Every MapHolder this adapter has created. Entries are removed only when the adapter is
     * detached from its RecyclerView, so their maps can all be destroyed at that point.
     */
    private val holders: MutableSet<MapHolder> = mutableSetOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return super.onCreateViewHolder(viewGroup, viewType).also {
            if (it is MapHolder) {
                holders.add(it)
                it.map.onMapCreate(null)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        holders.forEach {
            it.map.onMapPause()
            it.map.onMapDestroy()
        }
        holders.clear()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is MapHolder)
            holder.map.onMapResume()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if(holder is MapHolder)
            holder.map.onMapPause()
    }
}
