package app.lookup

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.markers.KMappedMarker
import kotlin.reflect.KProperty

/**
 * Keyed lookup that also serves as a function from key to value.
 */
interface KeyLookup<T,V>: KProperty<V>, Function1<T,V> {
  operator fun get(key: T): V
  fun createBuilder(): Builder<T,V>

  interface Builder<T,V>: KMappedMarker, Function1<T, V>
}
