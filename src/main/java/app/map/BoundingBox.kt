package app.map

/**
 * Immutable box of four integer edges, exposed through app.geo.BoundingBox, with value equality
 * over all four edges.
 */
class BoundingBox(
    private val top: Int,
    private val left: Int,
    private val bottom: Int,
    private val right: Int
) : app.geo.BoundingBox {

    override fun top(): Int {
        return top
    }

    override fun left(): Int {
        return left
    }

    override fun bottom(): Int {
        return bottom
    }

    override fun right(): Int {
        return right
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only this class can compare equal. Another app.geo.BoundingBox implementation with the
        // same edges is not equal.
        if (other !is BoundingBox) return false

        if (top != other.top) return false
        if (left != other.left) return false
        if (bottom != other.bottom) return false
        if (right != other.right) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the edges in equals' order with multiplier 31, so equal boxes always hash alike.
        var result = top.hashCode()
        result = 31 * result + left.hashCode()
        result = 31 * result + bottom.hashCode()
        result = 31 * result + right.hashCode()
        return result
    }

    override fun toString(): String {
        return "CoreBoundingBox(t=$top, l=$left, b=$bottom, r=$right)"
    }
}
