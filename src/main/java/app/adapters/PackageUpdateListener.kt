package app.adapters

/**
 * Receives the id of a package whose update button PackageListAdapter's rows tapped.
 */
interface PackageUpdateListener {
    fun onPackageUpdateRequested(packageId: Int)
}
