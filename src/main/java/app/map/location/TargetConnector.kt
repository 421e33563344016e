package app.map.location

import app.area.TreeNode

/**
 * The map side of a panel shown in the map's detail container.
 */
interface TargetConnector {
    fun zoomToArea(area: TreeNode)
}
