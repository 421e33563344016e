/*
 * Extends item callbacks with a tap on an area's locate control.
 */
package app.map.location

import app.adapters.ItemListener
import app.area.TreeNode

interface LocateAreaListener : ItemListener {
    fun onLocateAreaClick(area: TreeNode)
}
