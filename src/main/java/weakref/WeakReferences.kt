package weakref

import java.lang.ref.WeakReference

/**
 * A weak reference to this object, so a background job can reach a view without keeping it alive.
 */
fun <T> T.reference(): WeakReference<T> = WeakReference(this)
