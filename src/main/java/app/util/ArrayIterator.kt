package app.util

/**
 * Read-only iterator over the elements of an array.
 */
internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < array.size
    override fun next() = try {
        array[index++]
    }
    catch (e: ArrayIndexOutOfBoundsException) {
        // Undoes the increment, so repeated calls past the end keep failing the same way.
        index--
        throw NoSuchElementException(e.message)
    }
}
