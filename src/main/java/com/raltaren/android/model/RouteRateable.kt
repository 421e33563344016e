/*
 * Rating, ordering and count properties for a route, where only ratingValue is read-only.
 */
package com.raltaren.android.model

interface RouteRateable {
	val ratingValue: Float
	var summary: String
	var favoriteCount: Int
	var order: Int
	var ratingCount: Int
	var height: Int
	var photoCount: Int
	var priority: Int
}
