package com.raltaren.android.model

import android.content.Context
import io.realm.RealmObject
import java.util.Date
import java.util.UUID

open class RouteTick: RealmObject(), RealmUserModel {

	var parsedDate: Date = defaultDate
	var dateText: String = ""
	open var comment: String? = null
	open var leadStyle: String? = null
	open var topRopeStyle: String? = null
	var rating = 0
	var quality = 0
	override var uuid: String = UUID.randomUUID().toString()
	override var id: Int = 0
	/**
	 * Must hold a SyncState name; anything else reads back as New.
	 */
	override var stateName: String = "New"

	open var startedDate: Date = Date()
	override var finishedDate: Date = Date()
	override var completedDate: Date? = null

	var styleValue: TickStyle?
		get() {
			val topRopeStyleVal = topRopeStyle
			// Tries the enum name first, then fromString for other spellings.
			return if (topRopeStyleVal != null) try {
				TickStyle.valueOf(topRopeStyleVal)
			} catch(e: Exception) {
				TickStyle.fromString(topRopeStyleVal)
			} else null
		}
		set(value) {
			// Writes the enum name, so a value set here reads back through valueOf.
			topRopeStyle = value?.name
		}

	var leadStyleValue: TickStyle?
		get() {
			val leadStyleVal = leadStyle
			return if (leadStyleVal != null) try {
				TickStyle.valueOf(leadStyleVal)
			} catch(e: Exception) {
				TickStyle.fromString(leadStyleVal)
			} else null
		}
		set(value) {
			leadStyle = value?.name
		}

	var commentOrEmpty: String
		get() = comment ?: ""
		set(value) {
			// Any write makes comment non-null, even an empty string.
			comment = value
		}

	/**
	 * Null when no top-rope style is stored.
	 */
	fun describeStyle(context: Context): String? = styleValue?.displayName(context)

	fun describeLeadStyle(context: Context): String? = leadStyleValue?.displayName(context)

	// Parses dateText, caching the result in parsedDate; falls back to defaultDate
	val dateValue: Date
		get() {
			return try {
				// A failed parse leaves parsedDate untouched, so it may still hold an earlier
				// value.
				dateFormatHolder.get()?.parse(dateText)?.let {
					parsedDate = it
					it
				}
			} catch(e: Exception) {
				null
			} ?: defaultDate
		}
}
