/*
 * Turns a package into the reference record that models store, and decides when a selected package
 * counts as outdated.
 */
package com.raltaren.android.model

import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.InstallableItem
import app.packages.PackageState

fun Package.toPackageRef(): PackageRef = PackageRef().apply {
    id = this@toPackageRef.id
    date = createdDate
}

val InstallableItem.isOutdated: Boolean get() =
    InstallInfo.packageStateOf(this) == PackageState.Selected &&
    InstallInfo.downloadStateOf(this) != DownloadState.Updating &&
    isUpdatable && (updatedDate?.let {
        // The threshold is 28 days (2,419,200,000 ms); a null updatedDate gives false.
        System.currentTimeMillis() - it.time > 28 * 24 * 60 * 60 * 1000L
    } ?: false)
