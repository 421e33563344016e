package app.util

/**
 * Returns a read-only iterator over the elements of [array].
 */
internal fun <T> iteratorOf(array: Array<T>): Iterator<T> = ArrayIterator(array)
