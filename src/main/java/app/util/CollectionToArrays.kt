package app.util

/**
 * Every empty result shares this array, so callers get no distinct instance.
 */
private val EMPTY_ARRAY = arrayOf<Any?>()

/**
 * Copies the elements of [collection] into a new array sized to the number of elements actually read.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size: Int = collection.size
    if (size == 0) {
        return EMPTY_ARRAY
    }

    val it: Iterator<*> = collection.iterator()
    // Checked again because the reported size may not match what the iterator yields.
    if (!it.hasNext()) {
        return EMPTY_ARRAY
    }

    var os = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        os[i++] = it.next()
        if (i >= os.size) {
            if (!it.hasNext()) {
                return os
            }

            // the collection yields more elements than it reported; grow by about half
            var newLen = (i * 3 + 1).ushr(1)
            // The growth overflowed, so cap it just below Int.MAX_VALUE; e.g. i = 2,000,000,000
            // wraps to 852,516,352, which is not above i.
            if (newLen <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newLen = Int.MAX_VALUE - 2
            }

            os = os.copyOf(newLen)
        } else if (!it.hasNext()) {
            // There were fewer elements than reported, so trim to the count read; e.g. size 10
            // with 7 read gives length 7.
            return os.copyOf(i)
        }
    }
}

/**
 * Copies the elements of [collection] into [buffer] when it is large enough, otherwise into a new
 * array of the same component type. When [buffer] is used and has room left, the slot after the
 * last element is set to null.
 */
fun <T> toArrayWithBuffer(collection: Collection<T>, buffer: Array<T>): Array<T> {
    val size: Int = collection.size
    if (size == 0) {
        return if (buffer.size > 0) {
            // An empty result puts null in the first slot of a non-empty buffer.
            buffer[0] = null as T
            buffer
        } else {
            buffer
        }
    }

    val it: Iterator<T> = collection.iterator()
    if (!it.hasNext()) {
        return if (buffer.size > 0) {
            buffer[0] = null as T
            buffer
        } else {
            buffer
        }
    }

    // A new array keeps the buffer's runtime component type, so the cast to Array<T> holds.
    var os = if (size <= buffer.size) buffer else (java.lang.reflect.Array.newInstance(buffer.javaClass.componentType, size) as Array<T>)
    var i = 0
    while (true) {
        os[i++] = it.next()
        if (i >= os.size) {
            if (!it.hasNext()) {
                return os
            }

            // the collection yields more elements than it reported; grow by about half
            var newLen = (i * 3 + 1).ushr(1)
            if (newLen <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newLen = Int.MAX_VALUE - 2
            }

            os = os.copyOf(newLen) as Array<T>
        } else if (!it.hasNext()) {
            // A new array is trimmed to the count read; the caller's buffer keeps its length and
            // gets null after the last element.
            return if (os !== buffer) {
                os.copyOf(i) as Array<T>
            } else {
                buffer[i] = null as T
                buffer
            }
        }
    }
}
