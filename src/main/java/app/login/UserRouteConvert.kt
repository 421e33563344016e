package app.login

import com.raltaren.android.model.UserRoute
import app.area.TreeNode

fun UserRoute.toWaypointChain(): TreeNode? {
    // Validation
    val areas = parents.split(",").filter { it.isNotEmpty() }.map { it.replace("&#44;", ",") }
    val grades = parentIds.split(",").filter { it.isNotEmpty() }
    if (areas.isEmpty()) return null
    if (grades.size != areas.size) return null

    val ascents = areas.mapIndexed { index, areaName ->
        val difficulty = grades[index].toInt()
        TreeNode(difficulty, areaName, false, false)
    }
    // Links the nodes into a single chain in list order, with depth equal to the index; the last
    // node (the route's own area) is returned.
    ascents.forEachIndexed { index, node ->
        node.depth = index
        if (index > 0) node.parent = ascents[index - 1]
        if (index < ascents.size - 1) node.addChild(ascents[index + 1])
    }
    val lastNode = ascents.last()
    return lastNode
}
