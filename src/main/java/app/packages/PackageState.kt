package app.packages

/**
 * Whether the user chose a package. The rawValue is what Package.rawState stores.
 */
enum class PackageState(val rawValue: String) {
	Available("Available"),
	Selected("Selected"),
	PendingDelete("PendingDelete");
}
