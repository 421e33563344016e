package uc

import app.lookup.i_2

interface a_2<T, V> {
    /**
     * Implementations return a V for the given owner object and property.
     */
    fun getValue(thisRef: T, property: i_2<*>): V
}
