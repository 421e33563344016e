package app.login

import com.raltaren.android.model.UserRoute
import app.area.TreeNode

fun UserRoute.toAreaChain(): TreeNode? {
    // Validation
    val areas = parents.split(",").filter { it.isNotEmpty() }.map { it.replace("&#44;", ",") }
    val areaIds = parentIds.split(",").filter { it.isNotEmpty() }
    if (areas.isEmpty()) return null
    if (areaIds.size != areas.size) return null

    val nodes = areas.mapIndexed { index, areaName ->
        val areaId = areaIds[index].toInt()
        TreeNode(areaId, areaName, false, false)
    }
    // Links the nodes into a single chain in list order, with depth equal to the index; the last
    // node (the route's own area) is returned.
    nodes.forEachIndexed { index, node ->
        node.depth = index
        if (index > 0) node.parent = nodes[index - 1]
        if (index < nodes.size - 1) node.addChild(nodes[index + 1])
    }
    return nodes.last()
}
