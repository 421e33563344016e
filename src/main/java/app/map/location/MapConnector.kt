package app.map.location

import app.area.TreeNode

/**
 * The map side of a panel shown in the map's detail container.
 */
interface MapConnector {
    fun zoomToArea(area: TreeNode)
}
