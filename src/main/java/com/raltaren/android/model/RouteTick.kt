/*
 * Realm-persisted tick for a route, keyed by a random appId, with its sync state stored through
 * stateName. Styles are kept as strings and converted to TickStyle on read, accepting either enum
 * names or server names. The tick date is stored as dateString and parsed on demand by dateValue.
 */
package com.raltaren.android.model

import android.content.Context
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class RouteTick: RealmObject(), RealmUserModel {

	/**
	 * Not persisted, and dateValue overwrites it on each successful parse but never reads it.
	 */
	@Ignore
	var parsedDate: Date = defaultDate
	@Index
	var dateString: String = ""
	open var comment: String? = null
	open var leadStyle: String? = null
	open var style: String? = null
	var pitches = 0
	var routeId = 0
	var tags: String? = null
	var syncRetryCount = 0
	@PrimaryKey
	override var appId: String = UUID.randomUUID().toString()
	override var id: Int = 0
	/**
	 * The default "New" matches SyncState.New as read through RealmUserModel.
	 */
	override var stateName: String = "New"

	open var startedDate: Date = Date()
	override var lastModified: Date = Date()
	override var lastSynced: Date? = null

	var styleValue: TickStyle?
		get() {
			val topRopeStyleVal = style
			// Tries the enum name first, then fromServer for server names.
			return if (topRopeStyleVal != null) try {
				TickStyle.valueOf(topRopeStyleVal)
			} catch(e: Exception) {
				TickStyle.fromServer(topRopeStyleVal)
			} else null
		}
		set(value) {
			// Writes the enum name, so later reads take the valueOf path rather than fromServer.
			style = value?.name
		}

	var leadStyleValue: TickStyle?
		get() {
			val leadStyleVal = leadStyle
			return if (leadStyleVal != null) try {
				TickStyle.valueOf(leadStyleVal)
			} catch(e: Exception) {
				TickStyle.fromServer(leadStyleVal)
			} else null
		}
		set(value) {
			leadStyle = value?.name
		}

	var commentOrEmpty: String
		get() = comment ?: ""
		set(value) {
			comment = value
		}

	fun describeStyle(context: Context): String? = styleValue?.describe(context)

	fun describeLeadStyle(context: Context): String? = leadStyleValue?.describe(context)

	// Parses dateString, caching the result in parsedDate; falls back to defaultDate
	val dateValue: Date
		get() {
			return try {
				// A null format, a null parse result or any exception falls through to
				// defaultDate.
				dateFormatHolder.get()?.parse(dateString)?.let {
					parsedDate = it
					it
				}
			} catch(e: Exception) {
				null
			} ?: defaultDate
		}
}
