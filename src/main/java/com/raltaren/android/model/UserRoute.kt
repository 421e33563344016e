package com.raltaren.android.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.sync2.SyncState

open class UserRoute : RealmObject(),
    RouteRepresentable,
    RouteRateable {
    @PrimaryKey
    override var id: Int = 0
    open var packageId: Int = 0
    override var numPitches: Int = 0
    open var parentIds: String = ""
    open var parents: String = ""
    override var title: String = ""
    override var type: String = ""
    open var grade: String = ""
    open var numVotes: Int = 0
    override var difficultyIndex: Int = 0
    override var ratingValue: Float = 0F
    open var tickCount: Int = 0
    override var photoCount: Int = 0
    override var ratingCount: Int = 0
    override var order: Int = 0
    override var priority: Int = 0
    override var favoriteCount: Int = 0
    override var height: Int = 0
    override var summary: String = ""
    open var latestTickDate: String? = null
    open var routeRating: UserRouteRating? = null
    open var todo: RouteTodo? = null
    open var ticks: RealmList<RouteTick> = RealmList()

    override val gradeDescription: String
        get() = grade

    override val averageRating: Float
        get() = ratingValue

    // Builds the area chain from the comma-separated names and ids; each area's parent is the one before it.
    override val parent: AreaRepresentable?
        get() {
            // "&#44;" restores commas inside a name after splitting on the separator.
            val names = parents.split(",").filter { it.isNotEmpty() }.map { it.replace("&#44;", ",") }
            val ids = parentIds.split(",").filter { it.isNotEmpty() }
            // If either string is empty or holds only separators, the route has no parent.
            if (names.isEmpty()) {
                return null
            }
            if (ids.isEmpty()) {
                return null
            }
            val areas = ArrayList<UserArea>()
            for ((index, name) in names.withIndex()) {
                // Names beyond the number of ids are dropped, and a non-numeric id makes toInt
                // throw NumberFormatException.
                if (index < ids.size) {
                    areas.add(UserArea(ids[index].toInt(), name, null))
                }
            }
            // With one area, the range 1..0 is empty. For example, names "A,B" with ids "3,7" give
            // area 7, whose parent is area 3.
            for (index in 1..areas.size - 1) {
                areas[index].parent = areas[index - 1]
            }
            // The last area is the deepest one, so the route's parent is the innermost area.
            return areas.last()
        }

    // Takes the date of the latest tick that is not pending deletion.
    fun updateLastTickDate() {
        // dateString is compared as text, so this order matches date order only when the strings
        // sort that way.
        val tick = ticks
            .filter { it.syncState != SyncState.PendingDelete }
            .sortedWith(compareBy { it.dateString })
            .lastOrNull()
        // This is null when the list is empty or every tick is pending deletion.
        latestTickDate = tick?.dateString
    }
}
