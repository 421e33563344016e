/*
 * Holds a shape and a flat float array whose length is the product of the shape's dimensions.
 */
package app.tensor

class Tensor(
    shape: IntArray
) {
    val rank: Int
        get() = shape.size

    private var shape: IntArray = shape
    fun getDim(index: Int): Int {
        return shape[index]
    }

    private var size: Int = Sizes.elementCount(shape)
    var data: FloatArray = FloatArray(size)
        private set

    fun reshape(newShape: IntArray) {
        shape = newShape
        val newSize = Sizes.elementCount(newShape)

        // copyOf truncates or pads with zeros, so existing values keep their flat positions.
        data = data.copyOf(newSize)
        size = newSize
    }

    companion object Sizes {
        private fun elementCount(shape: IntArray): Int {
            return shape.reduce { acc, dim -> acc * dim }
        }
    }
}
