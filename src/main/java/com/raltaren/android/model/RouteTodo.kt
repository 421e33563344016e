package com.raltaren.android.model

import io.realm.RealmObject
import java.util.Date
import java.util.UUID

open class RouteTodo : RealmObject(), RealmUserModel {

	open var rating = 0
	var quality = 0
	/**
	 * Each new instance gets a random uuid, while id starts at 0.
	 */
	override var uuid: String = UUID.randomUUID().toString()
	override var id = 0

	/**
	 * Unmatched names read back as SyncState.New.
	 */
	override var stateName: String = "New"

	open var startedDate: Date = Date()
	override var finishedDate: Date = Date()
	override var completedDate: Date? = null
}
