package app.packages

import com.raltaren.android.model.Package

/**
 * Reads and writes the install state of a package. A package is installed once installDate is
 * set; it needs an update when the catalog's build (createdDate) is newer than its install.
 */
object InstallInfo {
	fun packageStateOf(item: InstallableItem): PackageState =
		PackageState.values().firstOrNull { it.rawValue == item.rawState } ?: PackageState.Available

	fun downloadStateOf(item: InstallableItem): DownloadState? =
		DownloadState.values().firstOrNull { it.name == item.rawDownloadState }

	fun setPackageState(item: InstallableItem, state: PackageState) {
		item.rawState = state.rawValue
	}

	fun setDownloadState(item: InstallableItem, state: DownloadState?) {
		item.rawDownloadState = state?.name
	}

	fun needsInstall(pkg: Package): Boolean =
		packageStateOf(pkg) == PackageState.Selected && pkg.installDate == null

	fun needsUpdate(pkg: Package): Boolean =
		packageStateOf(pkg) == PackageState.Selected && pkg.installDate?.before(pkg.createdDate) == true

	fun needsRemoval(pkg: Package): Boolean =
		packageStateOf(pkg) == PackageState.PendingDelete

	fun isDownloading(pkg: Package): Boolean =
		downloadStateOf(pkg).let { it == DownloadState.Installing || it == DownloadState.Updating }
}
