/*
 * Route list adapter for ticked routes. It creates RouteTickViewHolder for route rows and leaves
 * every other view type to RoutesAdapter, starting with an empty route list and no titles. After
 * the base bind fills a tick row, it hides the row's bottom separator. It also hands the listener
 * to every tick holder the row then holds, so tick callbacks reach the TickedRoutesListener.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.createDisplayDateFormat

class TickedRoutesAdapter(private val tickListener: TickedRoutesListener):
        RoutesAdapter(tickListener, emptyList(), RoutesAdapter.TitleMode.None) {

    /**
     * Narrows the base listener to the constructor's TickedRoutesListener so it can be passed to
     * the tick holders.
     */
    override val listener: TickedRoutesListener
        get() = tickListener

    /**
     * One format is built per adapter and shared by every tick row it creates.
     */
    private val displayDateFormat = createDisplayDateFormat()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Runs first, so the loop below sees holder.ticks as it stands after the base bind.
        super.onBindViewHolder(holder, position)

        if (holder is RouteTickViewHolder) {
            holder.bottomSeparator.visibility = View.GONE

            // set listeners on ticks
            holder.ticks.forEach { itemView ->
                itemView.setListener(listener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            RoutesAdapter.ViewType.Route.code -> RouteTickViewHolder(parent, displayDateFormat)
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
}
