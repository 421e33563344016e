package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class UserRouteRating :
    RealmObject(),
    RealmUserModel,
    RouteRateable {
    override var ratingRock: Int = 0
    override var ratingSnow: Int = 0
    override var ratingAid: Int = 0
    override var ratingIce: Int = 0
    override var ratingBoulder: Int = 0
    override var ratingMixed: Int = 0
    override var ratingSafety: String = ""
    override var ratingValue: Float = 0f
    var routeId: Int = 0
    /**
     * Like UserPhotoRating, every new instance draws a fresh random appId and starts in state
     * "New".
     */
    @PrimaryKey
    override var appId: String = UUID.randomUUID().toString()
    override var id: Int = 0
    override var stateName: String = "New"
    open var createdDate: Date = Date()
    override var lastModified: Date = Date()
    override var lastSynced: Date? = null
}
