/*
 * Maps syncState onto a stateName string, and any name SyncState.valueOf rejects reads back as
 * New.
 */
package com.raltaren.android.model

import app.sync2.SyncModel
import app.sync2.SyncState

interface RealmUserModel : SyncModel {
	var stateName: String

	override var syncState: SyncState
		get() = try {
			SyncState.valueOf(stateName)
		} catch(e: Exception) {
			SyncState.New
		}
		set(value) {
			stateName = value.name
		}
}
