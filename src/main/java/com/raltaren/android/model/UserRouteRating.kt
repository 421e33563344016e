/*
 * Stores a rating value for a route as a Realm object, linked to the route by routeId and keyed by
 * a random UUID string appId. It has the same state and date fields as the photo rating, plus the
 * count fields RouteRateable declares.
 */
package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class UserRouteRating :
    RealmObject(),
    RealmUserModel,
    RouteRateable {
    override var photoCount: Int = 0
    override var ratingCount: Int = 0
    override var order: Int = 0
    override var priority: Int = 0
    override var favoriteCount: Int = 0
    override var height: Int = 0
    override var summary: String = ""
    override var ratingValue: Float = 0f
    var routeId: Int = 0
    @PrimaryKey
    override var appId: String = UUID.randomUUID().toString()
    override var id: Int = 0
    override var stateName: String = "New"
    open var createdDate: Date = Date()
    override var lastModified: Date = Date()
    override var lastSynced: Date? = null
}
