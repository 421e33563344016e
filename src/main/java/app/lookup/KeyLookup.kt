package app.lookup

import app.function.Function1

/**
 * Keyed lookup that also serves as a function from key to value.
 */
interface KeyLookup<T,V>: PropertyRef<V>, Function1<T,V> {
  operator fun get(key: T): V
  fun createBuilder(): Builder<T,V>

  interface Builder<T,V>: Marker, Function1<T, V>
}
