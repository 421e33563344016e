/*
 * Holds an x/y Location with elevation, a mutable dist and optional grade fields.
 */
package com.raltaren.android.model

import net.daldetra.aputils.utils.Location

data class Point(override val x: Int, override val y: Int,
			val elevation: Float, var dist: Float,
			val grade: Float?, val gradeIndex: Int?) : Location
