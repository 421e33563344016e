package app.lookup

import app.function.BiFunction

/**
 * Two-key lookup that also serves as a two-argument function.
 */
interface PairLookup<D, E, V>: PropertyRef<V>, BiFunction<D,E,V> {
    fun lookup(d: D, e: E): V

    interface Builder<D, E, V> : Marker, BiFunction<D, E, V>

    fun createBuilder(): Builder<D,E,V>
}
