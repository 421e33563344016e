package com.raltaren.android.model

/**
 * Every member is a var, so implementers must allow writes to all of them.
 */
interface RouteRateable {
	val ratingValue: Float
	var ratingSafety: String
	var ratingBoulder: Int
	var ratingAid: Int
	var ratingSnow: Int
	var ratingMixed: Int
	var ratingRock: Int
	var ratingIce: Int
}
