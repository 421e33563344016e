package com.raltaren.android.model

import app.packages.InstallableItem
import app.packages.PackageState
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import net.daldetra.aputils.utils.Location

open class Package : RealmObject(), InstallableItem, Location {
	@PrimaryKey
	var id: Int = 0
	/**
	 * Becomes PackageRef.date in toPackageRef.
	 */
	override var createdDate: Date = Date()

	override var updatedDate: Date? = null

	var title: String = ""
	var numRoutes: Int = 0
	override var numAreas: Int = 0
	override var numPhotos: Int = 0
	var numComments: Int = 0
	var size: Int = 0
	override var x: Int = 0
	override var y: Int = 0
	var intl: Boolean = false
	/**
	 * Holds a PackageState rawValue and starts as Available.
	 */
	override var rawState: String = PackageState.Available.rawValue
	/**
	 * Holds a DownloadState name; null while nothing runs.
	 */
	override var rawDownloadState: String? = null
	var installDate: Date? = null
	var localFile: String? = null
	var availableVersion: Date? = null
	var installedVersion: Date? = null
	var upgradePending: Boolean = false
	var errorMessage: String? = null
	override var location: String? = null

	var selected: Boolean = false

	// Packages can always be updated.
	override val isUpdatable: Boolean
		get() = true

	/**
	 * For a package the catalog no longer lists: an installed one is marked for removal.
	 */
	fun uninstall() {
		if (rawState == PackageState.Selected.rawValue) rawState = PackageState.PendingDelete.rawValue
	}
}
