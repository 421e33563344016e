package uc

import kotlin.reflect.KProperty

interface a_2<T, V> {
    /**
     * Implementations return a V for the given owner object and property.
     */
    fun getValue(thisRef: T, property: KProperty<*>): V
}
