/*
 * Receives the TreeNode chosen in ItemListAdapter, whichever of the row's three click targets was
 * tapped.
 */
package app.adapters

import app.area.TreeNode

interface ItemListener {
    fun onItemSelected(item: TreeNode)
}
