package app.area

import app.common.TextKeys

/**
 * Represents a node in the navigation tree. Contains a list of children AreaNodes which can either be displayed or collapsed
 */
class TreeNode : Comparable<TreeNode> {
    var count: Int = 0
    val id: Int
    val title: String
    val sortKey: String
    var selected: Boolean
    var depth: Int = 0
    val children: MutableList<TreeNode> = mutableListOf()
    var parent: TreeNode? = null
    var position = -1
    var hasChildren: Boolean = false
    var complete: Boolean = false

    /**
     * Deep copy: every descendant is copied and re-parented to the copy. The copy's own parent
     * stays null and its position resets to -1.
     */
    constructor(other: TreeNode) {
        this.id = other.id
        this.title = other.title
        // The sort key is rebuilt from the title, not copied.
        this.sortKey = TextKeys.sortKey(this.title)
        this.selected = other.selected
        this.hasChildren = other.hasChildren
        this.depth = other.depth
        this.complete = other.complete
        this.count = other.count

        other.children.forEach { child ->
            val childCopy = TreeNode(child)
            childCopy.parent = this
            children.add(childCopy)
        }

        // Children end up ordered by sortKey, so a copy's child order can differ from the
        // source's.
        sortRecursively()
    }

    /**
     * Depth and count start at 0. Children stay empty even when hasChildren is true, until
     * addChild is called.
     */
    constructor(id: Int, title: String, selected: Boolean, hasChildren: Boolean) {
        this.id = id
        this.title = title
        this.sortKey = TextKeys.sortKey(this.title)
        this.selected = selected
        this.hasChildren = hasChildren
    }

    /**
     * Does not set child.parent. Callers must set it, or incrementCount and selectPath stop at the
     * child.
     */
    fun addChild(child: TreeNode) {
        children.add(child)
        hasChildren = true
    }

    /**
     * Increments the count for this node and its parents
     */
    fun incrementCount() {
        // Each ancestor rises by one as well. Incrementing a grandchild raises the grandchild, its
        // parent and the root.
        count++
        parent?.incrementCount()
    }

    /**
     * Compares nodes by their sort key
     */
    override fun compareTo(other: TreeNode) = sortKey.compareTo(other.sortKey)


    /**
     * Returns the [TreeNode].  Returns the TreeNode at the given index
     */
    fun getVisibleItem(index: Int): TreeNode? {
        // Row 0 is always this node itself.
        if (index == 0) return this

        // With exactly one selected node in the subtree, the children are flat rows after this
        // node. An index past children.size throws.
        if (getVisibleNodes().size == 1) return children[index - 1]
        if (getVisibleNodes().size > 1) {
            var counter = 1
            // already checked the base, continue from that counter
            for (node in children) {
                // Each child owns getVisibleCount rows. With counter 1 and a first child of 3
                // rows, indices 1 to 3 go to it and index 4 starts the next child.
                if (node.getVisibleCount() + counter > index) {
                    return node.getVisibleItem(index - counter)
                }
                counter += node.getVisibleCount()
            }
        }

        // Reached when the index is past every row or nothing in the subtree is selected.
        return null
    }

    /**
     * Depth-first, pre-order. The first match wins.
     */
    fun findById(areaId: Int): TreeNode? {
        if (areaId == id) {
            return this
        } else {
            for (node in children) {
                val matchingNode = node.findById(areaId)

                if (matchingNode != null) {
                    return matchingNode
                }
            }
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        return if (other is TreeNode) {
            other.id == id
        } else {
            super.equals(other)
        }
    }

    /**
     * Kept in line with equals, which compares ids only.
     */
    override fun hashCode(): Int {
        return id
    }


    /**
     * Returns the visible count of items in the whole tree
     */
    fun getVisibleCount(): Int {
        // One selected node gives this row plus one per direct child. A root with 3 children and
        // only the root selected gives 4.
        if (getVisibleNodes().size == 1) return children.size + 1
        if (getVisibleNodes().size > 1) {
            var counter = 1
            // already checked the base, continue from that counter
            for (node in children) {
                counter += node.getVisibleCount()
            }
            return counter
        }
        // With nothing selected, a depth-0 node still shows as one row and deeper nodes show none.
        return if (depth == 0) 1 else 0
    }

    /**
     * Returns the total item count for this node plus all descendants (visible or not).
     */
    fun subtreeSize(): Int = 1 + children.sumOf { it.subtreeSize() }

    /**
     * fetches all the visible [TreeNode]"s in this tree
     */
    fun getVisibleNodes(): MutableList<TreeNode> {
        // Pre-order list of selected nodes, built anew on every call. The row methods call it at
        // every level.
        val nodes = mutableListOf<TreeNode>()
        if (selected) nodes.add(this)
        for (child in children) {
            nodes.addAll(child.getVisibleNodes())
        }
        return nodes
    }

    fun isSingleVisible(): Boolean {
        return getVisibleNodes().size == 1
    }


    /**
     * Sets the [selected] flag on this node (if it has children) and on all of its ancestors
     */
    fun selectPath() {
        // A leaf is not selected itself. Only its parent and the ancestors are, so the leaf shows
        // as a child row of its parent.
        var node: TreeNode? = if (hasChildren) {
            this
        } else parent
        while (node != null) {
            node.selected = true
            node = node.parent
        }
    }

    /** Sorts children recursively by sortKey.  */
    fun sortRecursively() {
        children.sort()
        for (child in children) child.sortRecursively()
    }

    /** Assigns position values depth-first starting from [startIndex].  */
    fun assignPositions(startIndex: Int) {
        // Counts every descendant, visible or not. A first child with subtree size 3 at start 0
        // gives root 0, that child 1 and the next child 4.
        position = startIndex
        var next = startIndex + 1
        for (child in children) {
            child.assignPositions(next)
            next += child.subtreeSize()
        }
    }

    /** Assigns depth values depth-first starting from depth [nodeDepth].  */
    fun assignDepths(nodeDepth: Int) {
        depth = nodeDepth
        for (child in children) child.assignDepths(depth + 1)
    }

}
