/*
 * Shows a list of PhotoAreaStorage rows, one PhotoStorageViewHolder per row. Each holder gets the
 * three callbacks passed to the constructor and one date format shared by all rows. setAreas
 * replaces the whole list and redraws every row.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.common.createDisplayDateFormat
import android.view.ViewGroup

class AreaListAdapter(private val showAreaHandler: (PhotoAreaStorage) -> Unit,
                      private val updateHandler: (PhotoAreaStorage) -> Unit,
                      private val deleteHandler: (PhotoAreaStorage) -> Unit) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Null until setAreas is first called, and may be set back to null; getItemCount then reports
     * zero rows.
     */
    private var areas: List<PhotoAreaStorage>? = null
    private val displayDateFormat = createDisplayDateFormat()

    override fun getItemCount(): Int {
        return areas?.size ?: 0
    }

    fun setAreas(areas: List<PhotoAreaStorage>?) {
        this.areas = areas
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The safe call covers a null list, and a holder of any other type is left unbound.
        areas?.get(position)?.also { area ->
            (holder as? PhotoStorageViewHolder)?.bind(area)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return PhotoStorageViewHolder(parent, displayDateFormat, showAreaHandler, updateHandler, deleteHandler)
    }

}
