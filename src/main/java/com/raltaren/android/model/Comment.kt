/*
 * Stores a comment in Realm and presents it through CommentRepresentable: text reads the comment
 * field and parseDate hands back the stored date, so nothing is parsed. The overridden fields
 * carry the commenter's rating through UserRouteRatingSettable.
 */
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
    override var photoCount: Int = 0
    override var favoriteCount: Int = 0
    override var priority: Int = 0
    override var height: Int = 0
    override var order: Int = 0
    override var ratingCount: Int = 0
    override var summary: String = ""

    override val text: String
        get() = comment

    override fun parseDate(): Date = date
}
