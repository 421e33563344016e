package app.area

/**
 * Represents the navigation hierarchy for the area as a tree structure
 */
class NavTree() {

    private val roots = mutableListOf<TreeNode>()

    fun addRoot(root: TreeNode) {
        roots.add(root)
    }


    /**
     * Deselects the selected nodes of every root whose id isn't -1
     */
    fun deselectAll() {
        // Roots with id -1 keep their selection. Only selected nodes are visited, and all of them
        // are cleared.
        roots.filter {
            it.id != -1
        }.toList().forEach { rootNode ->
            rootNode.getVisibleNodes().forEach {
                it.selected = false
            }
        }
    }

    /**
     * Finds the node with the given ID
     */
    fun findNodeById(id: Int): TreeNode? {
        roots.forEach {
            val node = it.findById(id)
            if (node != null) return node
        }
        return null
    }


    /**
     * Returns the visible count for this tree
     */
    fun totalVisibleCount() = roots.fold(0) { acc, area -> acc + area.getVisibleCount() }

    /**
     * Returns the node that is at the given position excluding invisible nodes
     */
    fun getVisibleItemAt(index: Int): TreeNode? {
        // Each root's rows are subtracted in turn. With roots of 1 and 4 rows, index 3 lands on
        // the second root at local index 2.
        var total = index
        roots.forEach { node ->
            val count = node.getVisibleCount()
            // Roots that give no rows are skipped.
            if (total < count && count > 0) {
                return node.getVisibleItem(total)
            } else {
                total -= node.getVisibleCount()
            }
        }
        return null
    }


    /**
     * Returns all the top level items
     */
    fun getRoots(): MutableList<TreeNode> {
        // The live list is returned, so changes to it change the tree.
        return roots
    }

    fun selectNode(id: Int) {
        // The argument is looked up as a node id.
        findNodeById(id)?.selectPath()
    }

    fun insertRoot(child: TreeNode) {
        roots.add(0, child)
    }

    /** Sorts root nodes and all their descendants recursively by sortKey. */
    fun sortTree() {
        for (root in roots) root.sortRecursively()
        // Roots are sorted after their subtrees, so an inserted root loses its front place.
        roots.sort()
    }

    /** Assigns position values to all visible nodes. */
    fun assignRowPositions() {
        val total = totalVisibleCount()
        // Each lookup walks from the first root. Nodes that are not visible keep their previous
        // position.
        for (i in 0 until total) {
            getVisibleItemAt(i)?.position = i
        }
    }
}
