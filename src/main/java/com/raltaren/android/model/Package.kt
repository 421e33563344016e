package com.raltaren.android.model

import io.realm.RealmObject
import java.util.Date
import net.daldetra.aputils.utils.Location
import shared.InstallableItem
import shared.PackageState

open class Package : RealmObject(), InstallableItem, Location {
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
	/**
	 * Holds a PackageState label and starts as Available.
	 */
	override var description: String = PackageState.Available.label
	override var location: String? = null

	var selected: Boolean = false

	// Packages can always be updated.
	override val isUpdatable: Boolean
		get() = true
}
