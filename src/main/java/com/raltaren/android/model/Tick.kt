/*
 * Stores one user's tick of a route in Realm, keyed by a random UUID, with the tick date kept as
 * an indexed string. `parseDate` turns that string into a `Date` and falls back to `defaultDate`
 * whenever parsing fails. The route-rating, photo, favourite and ordering fields exist to satisfy
 * the implemented interfaces and start at zero or empty.
 */
package com.raltaren.android.model

import android.content.Context
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * Describes a User's tick of a [Route].
 */
open class Tick : RealmObject(), RouteRateable, CommentRepresentable, UserRouteRatingSettable, TickRepresentable {
    /**
     * Each new instance draws a fresh UUID, so two unsaved ticks never share a key unless one is
     * overwritten.
     */
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    @Ignore
    private var parsedDate: Date = defaultDate

    /**
     * Filled from the old `date` column by `UserMigration`'s version-2 step.
     */
    @Index
    var dateString: String = ""

    open var comment: String = ""
    open var style: String? = null
    open var leadStyle: String? = null
    override var pitches: Int = 0
    override var user: MpUser? = null

    open var packageRef: PackageRef? = null

    open var index: Int = 0


    // ------------------------ ROUTE RATING ------------------------ //

    override var ratingValue: Float = 0f

    override var photoCount: Int = 0

    override var favoriteCount: Int = 0

    override var priority: Int = 0

    override var height: Int = 0

    override var order: Int = 0

    override var ratingCount: Int = 0

    override var summary: String = ""

    val tickCount: Int
        get() = 0


    /**
     * Returns `defaultDate` when the formatter is missing, `parse` returns null, or `parse`
     * throws.
     */
    override fun parseDate(): Date {
        val date = try {
            dateFormatHolder.get()?.parse(dateString)?.also { parsedDate = it }
        } catch (ex: Exception) {
            defaultDate
        }
        return date ?: defaultDate
    }

    /**
     * Capitalises only the first character, so "lead" becomes "Lead"; a null style gives null, and
     * `context` is not read.
     */
    override fun styleText(context: Context): String? = style?.let { it.replaceFirstChar { c -> c.titlecase() } }

    override fun leadStyleText(context: Context): String? = leadStyle?.let { it.replaceFirstChar { c -> c.titlecase() } }

    override val text: String
        get() = comment

    override val difficultyIndex: Int
        get() = index
}
