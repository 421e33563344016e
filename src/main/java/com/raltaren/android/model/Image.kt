/*
 * Stores one photo as a Realm record and serves it through the Photo and RatedPhoto interfaces, so
 * shared photo code can read its title, owner, rating and URLs. Its packageRef ties it to an
 * installed package through InstallableModel.
 */
package com.raltaren.android.model

import app.photo.model.Photo
import app.photo.model.RatedPhoto
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import units.ActivityType

open class Image : RealmObject(), InstallableModel, Photo, RatedPhoto {
    @PrimaryKey
    override var id: Int = 0
    var caption: String = ""
    var credit: String = ""
    var thumbWidth: Int = 0
    var thumbHeight: Int = 0

    var width: Int = 0
    var height: Int = 0

	var orientation: Int = 0
    var sortOrder: Int = 0
    override var title: String = ""
    override var packageRef: PackageRef? = null

    override var owner: MpUser? = null
    override var rating: Float = 0f
    override var ratingCount: Int = 0

    @Ignore
    val count: Int = 0
    @Ignore
    var tmpUserId: Int? = null

    // Images carry no subtitle.
    override val description: String?
        get() = null

    /**
     * The medium size URL (caption holds the thumbnail's).
     */
    override fun imageUrl(activityType: ActivityType): String = credit

    /**
     * Like imageUrl, this ignores activityType and returns a stored field directly.
     */
    override fun thumbnailUrl(activityType: ActivityType): String = caption
}
