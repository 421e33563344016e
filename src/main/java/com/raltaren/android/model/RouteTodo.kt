package com.raltaren.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class RouteTodo : RealmObject(), RealmUserModel {

	open var sortPosition = 0
	var routeId = 0
	/**
	 * Each new instance gets a random appId, while id starts at 0.
	 */
	@PrimaryKey
	override var appId: String = UUID.randomUUID().toString()
	override var id = 0

	/**
	 * Unmatched names read back as SyncState.New.
	 */
	override var stateName: String = "New"

	open var startedDate: Date = Date()
	override var lastModified: Date = Date()
	override var lastSynced: Date? = null
}
