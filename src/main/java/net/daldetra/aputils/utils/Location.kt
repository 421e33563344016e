/*
 * Exposes read-only integer x and y coordinates for implementers.
 */
package net.daldetra.aputils.utils

interface Location {

    val x: Int;
    val y: Int;

}
