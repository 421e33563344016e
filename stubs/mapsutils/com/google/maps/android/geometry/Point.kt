// Stand-in for android-maps-utils 0.5 written for this project: the served library is compiled
// against the real Play services maps classes, and the Kotlin compiler cannot resolve its
// supertypes among the maps stand-in's nested listener types, so the parts the app uses are stood
// in too. A point on a plane.
package com.google.maps.android.geometry

open class Point(@JvmField val x: Double, @JvmField val y: Double) {
    override fun toString(): String = "Point{x=$x, y=$y}"
}
