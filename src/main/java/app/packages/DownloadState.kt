package app.packages

/**
 * What a package sync is doing to a package; stored by name in Package.rawDownloadState, null
 * while nothing runs.
 */
enum class DownloadState {
	Installing,
	Updating,
	Removing,
	Errored;
}
