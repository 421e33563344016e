package com.raltaren.android.model

import shared.DownloadState
import shared.InstallableItem
import shared.PackageState
import shared.downloadState
import shared.packageState

/**
 * Copies only id and createdDate into a new, unmanaged PackageRef.
 */
fun Package.toPackageRef(): PackageRef = PackageRef().apply {
    id = this@toPackageRef.id
    date = createdDate
}

val InstallableItem.isOutdated: Boolean get() =
    packageState == PackageState.Selected &&
    downloadState != DownloadState.Updating &&
    isUpdatable && (updatedDate?.let {
        // 28 days is 2,419,200,000 ms. A null updatedDate is never outdated.
        System.currentTimeMillis() - it.time > 28 * 24 * 60 * 60 * 1000L
    } ?: false)
