/*
 * Open base exception, built with or without a message, for subclasses.
 */
package net.daldetra.aputils.packagesync

open class PackageSyncException : Exception {
    constructor(): super()
    constructor(message: String) : super(message)
}
