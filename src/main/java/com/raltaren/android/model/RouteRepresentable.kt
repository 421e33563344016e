/*
 * Adds read-only difficulty, grade, rating, type and pitch members to RouteRateable and
 * ParentModel.
 */
package com.raltaren.android.model

interface RouteRepresentable: RouteRateable, ParentModel {
	val difficultyIndex: Int
	val gradeDescription: String
	val averageRating: Float
	val type: String
	val numPitches: Int
}
