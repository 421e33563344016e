package app.adapters

/**
 * Receives row selections that PackageListAdapter forwards from its package rows.
 */
interface ItemSelectListener {
    fun onItemSelected(position: Int)
}
