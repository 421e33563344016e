/*
 * Lets a RouteRateable have its rating value written as well as read.
 */
package com.raltaren.android.model

interface UserRouteRatingSettable : RouteRateable {
    override var ratingValue: Float
}
