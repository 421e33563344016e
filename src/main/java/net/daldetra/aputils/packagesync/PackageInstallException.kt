/*
 * Subtype of PackageSyncException that has only a no-argument constructor.
 */
package net.daldetra.aputils.packagesync

class PackageInstallException : PackageSyncException() {
}
