/*
 * Subtype of PackageSyncException, created with or without a message.
 */
package net.daldetra.aputils.packagesync

class PackageDownloadException : PackageSyncException {
    constructor(): super()
    constructor(message: String) : super(message)
}
