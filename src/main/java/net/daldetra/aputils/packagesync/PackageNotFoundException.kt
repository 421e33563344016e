package net.daldetra.aputils.packagesync

/**
 * The package to sync is not in the package realm.
 */
class PackageNotFoundException : PackageSyncException()
