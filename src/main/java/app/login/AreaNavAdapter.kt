/*
 * Builds every row as an AreaNavFilterViewHolder and passes its listener on to ItemListAdapter.
 */
package app.login

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListAdapter
import app.adapters.ItemListener

class AreaNavAdapter(listener: ItemListener) : ItemListAdapter(listener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, so every item uses the same row layout.
        return AreaNavFilterViewHolder(parent)
    }
}
