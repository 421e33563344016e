package app.packages

import java.util.Date

/**
 * An item of the package catalog that can be installed; its states are read and written through
 * InstallInfo.
 */
interface InstallableItem {
	val createdDate: Date
	val updatedDate: Date?
	val numAreas: Int
	val numPhotos: Int
	var rawState: String
	var rawDownloadState: String?
	val location: String?
	val isUpdatable: Boolean
}
