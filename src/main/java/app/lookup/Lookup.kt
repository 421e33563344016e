package app.lookup

import kotlin.reflect.KProperty

/**
 * Joins KeyLookup and PropertyRef under one type; declares nothing further.
 */
interface Lookup<T,V>: KeyLookup<T,V>, KProperty<V> {

}
