package app.lookup

/**
 * Joins KeyLookup and PropertyRef under one type; declares nothing further.
 */
interface Lookup<T,V>: KeyLookup<T,V>, PropertyRef<V> {

}
