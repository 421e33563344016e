/*
 * Builds MapAreaViewHolder rows and, after the base adapter binds each one, points its locate
 * button at the area for that visible position.
 */
package app.map.location

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListAdapter

/**
 * Adds a locate-button tap to each area row, reported through LocateAreaListener.onLocateAreaClick.
 */
class MapAreaAdapter(private val areaListener: LocateAreaListener) : ItemListAdapter(areaListener) {
    override val listener: LocateAreaListener
        get() = areaListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = MapAreaViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is MapAreaViewHolder) {
            // A null itemSet or an empty position sets no new click listener, so a recycled holder
            // keeps its previous one.
            itemSet?.getVisibleItemAt(position)?.let { area ->
                holder.locateButton.setOnClickListener {
                    listener.onLocateAreaClick(area)
                }
            }
        }
    }
}
