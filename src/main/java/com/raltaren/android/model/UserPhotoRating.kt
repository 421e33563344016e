/*
 * Holds a rating value for a photo as a Realm object keyed by a random UUID string appId, with a
 * state name starting at "New" and creation, modification and sync dates.
 */
package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class UserPhotoRating :
    RealmObject(),
    RealmUserModel {
    open var ratingValue: Float = 0F
    open var photoId: Int = 0
    @PrimaryKey
    override var appId: String = UUID.randomUUID().toString()
    override var id: Int = 0
    override var stateName: String = "New"
    open var createdDate: Date = Date()
    override var lastModified: Date = Date()
    override var lastSynced: Date? = null
}
