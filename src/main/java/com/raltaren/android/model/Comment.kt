package com.raltaren.android.model

import io.realm.RealmObject
import java.util.Date

/**
 * A comment on an area or route, with the commenter's rating of it.
 */
open class Comment : RealmObject(), UserRouteRatingSettable, CommentRepresentable {
    var date: Date = Date()
    var comment: String = ""
    override var user: MpUser? = null
    var packageRef: PackageRef? = null

    override var ratingValue: Float = 0f
    override var ratingRock: Int = 0
    override var ratingBoulder: Int = 0
    override var ratingIce: Int = 0
    override var ratingMixed: Int = 0
    override var ratingAid: Int = 0
    override var ratingSnow: Int = 0
    override var ratingSafety: String = ""

    override val text: String
        get() = comment

    override fun parseDate(): Date = date
}
