package app.lookup

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.markers.KMappedMarker
import kotlin.reflect.KProperty

/**
 * Two-key lookup that also serves as a two-argument function.
 */
interface PairLookup<D, E, V>: KProperty<V>, Function2<D,E,V> {
    fun lookup(d: D, e: E): V

    interface Builder<D, E, V> : KMappedMarker, Function2<D, E, V>

    fun createBuilder(): Builder<D,E,V>
}
