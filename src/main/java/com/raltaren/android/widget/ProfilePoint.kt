/*
 * Profile sample with distance, elevation and grade index, where x and y implement Location.
 */
package com.raltaren.android.widget

import net.daldetra.aputils.utils.Location

data class ProfilePoint(val dist: Float, val elevation: Float, private val grade: Float, val gradeIndex: Int, override val x: Int, override val y: Int) : Location
