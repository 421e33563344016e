package com.raltaren.android.model

import app.sync2.SyncModel
import app.sync2.SyncState

interface RealmUserModel : SyncModel {
	var rawStatus: String

	override var syncState: SyncState
		get() = try {
			// Any rawStatus that is not a SyncState name reads back as New instead of throwing.
			SyncState.valueOf(rawStatus)
		} catch(e: Exception) {
			SyncState.New
		}
		set(value) {
			rawStatus = value.name
		}
}
