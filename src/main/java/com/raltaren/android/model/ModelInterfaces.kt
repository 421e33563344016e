/*
 * Extension helpers over the model interfaces: freshness checks on photo dates, the chain of
 * parent areas, and short display strings for route ratings and route info.
 */
package com.raltaren.android.model

import app.elvevik.GradeTables
import java.util.Date

/**
 * The parent's check is used only when this model has no newest photo date, so the search climbs
 * until some level has a date.
 */
val PhotoModel.hasRecentDate: Boolean get() =
    newestPhotoDate()?.isRecent ?: (parent as? PhotoModel)?.hasRecentDate ?: false

fun PhotoModel.isNewerThan(date: Date): Boolean = packageRef?.date?.let {
    date < it
} ?: false

/**
 * This reads as (sync ?: false) || images.isEmpty(), so a model with no images is stale even if it
 * never synced.
 */
fun PhotoModel.isStale(): Boolean =
    lastPhotoSync()?.isOlderThanSixDays ?: false || images.isEmpty()

/**
 * The walk starts at parent, so the model itself is left out, and the reversal puts the root
 * first: a route in B inside A gives [A, B].
 */
val ParentModel.ancestors: List<AreaRepresentable> get() =
    mutableListOf<AreaRepresentable>().apply {
        var current = parent
        while (current != null) {
            add(current)
            current = current.parent
        }
    }.reversed()

val ParentModel.joinedAreaIds: String get() =
    ancestors.joinToString(",") { it.id.toString() }

/**
 * Values with no label are dropped; the return inside let leaves the function, so null means no
 * value had a label.
 */
fun RouteRateable.joinRatings(): String? {
    listOf(photoCount, favoriteCount, priority, height, order, ratingCount).map { GradeTables.labelFor(it.toInt()) }
        .filterNotNull().let {
            if (it.isNotEmpty()) return it.joinToString(" ")
        }

    return null
}

/**
 * For example, type "Trad,Sport" with 2 pitches gives "Trad, Sport • 2 Pitches", and 1 pitch gives
 * "1 Pitch".
 */
fun RouteRepresentable.joinRouteInfo(): String {
    val base = mutableListOf(type.split(",").joinToString(", "))

    if (numPitches > 0)
        base.add("$numPitches Pitch${if (numPitches == 1) "" else "es"}")

    return base.joinToString(" • ")
}

val RouteRepresentable.isBoulder: Boolean get() =
    type == "Boulder"

// 518400000 ms is six days.
val Date.isRecent: Boolean get() =
    time > System.currentTimeMillis() - 518400000L

/**
 * Both checks are strict, so a date exactly six days old is neither recent nor older.
 */
val Date.isOlderThanSixDays: Boolean get() =
    time < System.currentTimeMillis() - 518400000L
