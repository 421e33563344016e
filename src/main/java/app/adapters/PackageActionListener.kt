/*
 * Callback through which a package list reports a package opened by its id.
 */
package app.adapters

interface PackageActionListener {

    fun onPackageSelected(packageId: Int)
}
